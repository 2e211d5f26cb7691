/*
 * Gives the program one scheduled pool, sized to the processor count when the class loads, with
 * static methods that pass tasks straight to it.
 */
package org.zaltenia.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * One shared scheduler; its threads are daemons, so they don't keep the JVM alive.
 */
public final class ExecutionPool
{
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(
	        Runtime.getRuntime().availableProcessors(), new ThreadFactory()
	        {
		        public Thread newThread(final Runnable run)
		        {
			        final Thread thread = new Thread(run, "ExecutionPool");
			        thread.setDaemon(true);
			        return thread;
		        }
	        });

	/**
	 * Runs the task once after the delay, and the returned future can cancel it.
	 */
	public static ScheduledFuture<?> schedule(final Runnable run, final long delay,
	        final TimeUnit unit)
	{
		return scheduler.schedule(run, delay, unit);
	}

	/**
	 * Each delay counts from the end of one run, so runs never overlap, and a run that throws
	 * stops all later runs.
	 */
	public static ScheduledFuture<?> scheduleWithFixedDelay(final Runnable run,
	        final long initialDelay, final long delay, final TimeUnit unit)
	{
		return scheduler.scheduleWithFixedDelay(run, initialDelay, delay, unit);
	}
}
