package eu.elsavel.log;

/**
 * Names a logger.
 */
public class Loggable
{
	public final String name;
	
	public Loggable(String name)
	{
		this.name = name;
	}
}
