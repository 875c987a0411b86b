package eu.elsavel.process;

import java.io.IOException;
import java.util.Arrays;

public class ProcessTools
{
	/**
	 * Runs the command with its output inherited, and gives its exit status.
	 */
	public static int processExitStatus(String[] command) throws IOException, InterruptedException
	{
		return new ProcessBuilder(command).inheritIO().start().waitFor();
	}
	
	/**
	 * As processExitStatus, but throws when the status is not 0.
	 */
	public static int assertedProcessExitStatus(String[] command) throws IOException, InterruptedException
	{
		int ret = processExitStatus(command);
		if(0 != ret)
		{
			throw new IOException("Command "+Arrays.toString(command)+" exited with status "+ret);
		}
		return ret;
	}
}
