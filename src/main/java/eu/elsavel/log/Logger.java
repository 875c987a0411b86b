package eu.elsavel.log;

import java.time.LocalDateTime;

/**
 * Writes a line with time, level and name to every output of the facility.
 */
public class Logger
{
	protected final String name;
	
	public Logger(String name)
	{
		this.name = name;
	}
	
	public void log(LogLevel level, String message)
	{
		ElsaVelLoggingFacility.write(LocalDateTime.now()+" "+level+" "+name+": "+message);
	}
}
