/*
 * Holds the process-wide list of print streams every Logger writes to. Outputs are added as
 * standard output or as new log files. Each written line goes to every output, or nowhere when
 * none was added.
 */
package eu.elsavel.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ElsaVelLoggingFacility
{
	/**
	 * Copy-on-write, so outputs can be added while a write iterates.
	 */
	protected static final List<PrintStream> OUTPUTS = new CopyOnWriteArrayList<>();
	
	public static Logger getLogger(Loggable loggable)
	{
		return new Logger(loggable.name);
	}
	
	public static void addStdOut()
	{
		OUTPUTS.add(System.out);
	}
	
	/**
	 * Logs into a new file in dir (created if missing) whose name starts with prefix.
	 */
	public static void startLoggingIntoDirectory(File dir, String prefix) throws IOException
	{
		dir.mkdirs();
		String name = prefix+new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date())+".log";
		OUTPUTS.add(new PrintStream(new FileOutputStream(new File(dir, name)), true, "UTF-8"));
	}
	
	/**
	 * Synchronized so that each line reaches all outputs before the next starts, keeping every
	 * output in the same order.
	 */
	protected static synchronized void write(String line)
	{
		for(PrintStream ps:OUTPUTS)
		{
			ps.println(line);
		}
	}
}
