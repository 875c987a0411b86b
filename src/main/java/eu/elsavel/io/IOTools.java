package eu.elsavel.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.function.Consumer;

public class IOTools
{
	/**
	 * Hands every line of the file to the consumer.
	 */
	public static void feedAllLine(String file, Consumer<String> consumer) throws IOException
	{
		try(BufferedReader br = new BufferedReader(new FileReader(file)))
		{
			br.lines().forEach(consumer);
		}
	}
}
