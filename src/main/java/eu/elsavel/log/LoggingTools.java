/*
 * Logs formatted messages, swallowing any exception from formatting or logging.
 */
package eu.elsavel.log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Formats and logs; a failure to log never throws.
 */
public class LoggingTools
{
	public static void tryLogFormat(Logger log, LogLevel level, String format, Object... args)
	{
		try
		{
			log.log(level, String.format(format, args));
		}
		catch(Exception e)
		{}
	}
	
	public static void tryLogFormatException(Logger log, LogLevel level, Throwable t, String format, Object... args)
	{
		try
		{
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			// The stack trace follows the message after a line separator, within one logged entry.
			log.log(level, String.format(format, args)+System.lineSeparator()+sw);
		}
		catch(Exception e)
		{}
	}
}
