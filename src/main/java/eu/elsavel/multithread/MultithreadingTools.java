package eu.elsavel.multithread;

import eu.elsavel.interfaces.simple.getBy.GetBy1;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MultithreadingTools
{
	/**
	 * Applies the function to every element on at most `concurrency` threads, and returns when all are done.
	 */
	public static <T> void processAllConcurrently(int concurrency, Collection<? extends T> elements, GetBy1<?, T> function) throws InterruptedException
	{
		ExecutorService exec = Executors.newFixedThreadPool(concurrency);
		for(T e:elements)
		{
			exec.execute(() -> function.getBy(e));
		}
		exec.shutdown();
		exec.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
	}
}
