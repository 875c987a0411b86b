package eu.elsavel.cli;

import eu.elsavel.interfaces.simple.getBy.GetBy1;

/**
 * A command line option; its names are written without their leading '-'.
 */
public class CliEntry<T>
{
	public final String description;
	public final String[] names;
	protected final GetBy1<T, String> parser;
	
	protected CliEntry(GetBy1<T, String> parser, String description, String[] names)
	{
		this.parser = parser;
		this.description = description;
		this.names = names;
	}
	
	/**
	 * An option whose value is the argument after it, parsed by the parser.
	 */
	public static <T> CliEntry<T> createFirstArgParserEntry(GetBy1<T, String> parser, String description, String[] names)
	{
		return new CliEntry<>(parser, description, names);
	}
	
	public boolean isNamed(String arg)
	{
		for(String n:names)
		{
			if(("-"+n).equals(arg))
			{
				return true;
			}
		}
		return false;
	}
	
	public T parse(String value)
	{
		return parser.getBy(value);
	}
}
