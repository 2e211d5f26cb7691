/*
 * Deprecated static helpers that pass millisecond delays to the shared execution pool, either as a
 * one-shot task or as a fixed-delay repeat whose first run also waits one delay.
 */
package org.zaltenia.util;

import java.util.concurrent.TimeUnit;

import org.zaltenia.concurrent.ExecutionPool;

@Deprecated
public final class BinTimer
{
	@Deprecated
	public static void schedule(final Runnable run, final long delay)
	{
		ExecutionPool.schedule(run, delay, TimeUnit.MILLISECONDS);
	}

	@Deprecated
	public static void scheduleRepeat(final Runnable run, final long delay)
	{
		ExecutionPool.scheduleWithFixedDelay(run, delay, delay,
		        TimeUnit.MILLISECONDS);
	}
}
