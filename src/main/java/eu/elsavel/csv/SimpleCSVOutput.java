package eu.elsavel.csv;

import java.io.IOException;

/**
 * Writes CSV lines; a field holding the separator, a quote or a line break is quoted, its quotes doubled.
 */
public class SimpleCSVOutput
{
	protected Appendable out;
	
	public SimpleCSVOutput(Appendable out)
	{
		this.out = out;
	}
	
	public void putRow(String... fields) throws IOException
	{
		for(int i=0;i<fields.length;i++)
		{
			if(i > 0)
			{
				out.append(',');
			}
			
			String f = null == fields[i]?"":fields[i];
			if(f.contains(",") || f.contains("\"") || f.contains("\n") || f.contains("\r"))
			{
				f = "\""+f.replace("\"", "\"\"")+"\"";
			}
			out.append(f);
		}
		out.append('\n');
	}
}
