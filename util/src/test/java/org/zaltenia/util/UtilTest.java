/*
 * Tests BaseMain's argument loop, BinTimer's one-shot and repeating tasks, and Source's ordering,
 * equality and text form.
 */
package org.zaltenia.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UtilTest
{
	static class Options extends BaseMain
	{
		final List<String> seen = new ArrayList<String>();

		Options(final String... args)
		{
			super(args);
		}

		@Override
		protected boolean processArg(final String arg)
		{
			if (arg.equals("stop")) return true;
			// getValue reads the text after = or, for a bare --opt, the next argument, which
			// processArg then never sees.
			this.seen.add(arg.startsWith("--opt") ? getValue("--opt", arg) : arg);
			return false;
		}
	}

	@Test
	public void baseMainReadsValuesAndStops()
			throws Exception
	{
		// Traced: --opt=a gives a, --opt consumes b, then c is added; stop returns true, so d is
		// never reached.
		final Options options = new Options("--opt=a", "--opt", "b", "c", "stop", "d");
		options.run();
		assertEquals("[a, b, c]", options.seen.toString());
		try
		{
			// A trailing --opt has no next argument, so getValue throws.
			new Options("x", "--opt").run();
			fail();
		}
		catch (final IllegalArgumentException e)
		{
			assertEquals("no value", e.getMessage());
		}
	}

	@Test
	public void binTimerRunsOnceAndRepeats()
			throws Exception
	{
		final CountDownLatch once = new CountDownLatch(1);
		final CountDownLatch repeated = new CountDownLatch(3);
		BinTimer.schedule(new Runnable()
		{
			public void run()
			{
				once.countDown();
			}
		}, 10);
		BinTimer.scheduleRepeat(new Runnable()
		{
			public void run()
			{
				repeated.countDown();
			}
		}, 10);
		assertTrue(once.await(5, TimeUnit.SECONDS));
		assertTrue(repeated.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void sourceOrdersAndComparesExactClass()
	{
		// Fields compare in order: the first field decides against b, the second against (a,1,9),
		// and the third against (a,2,6).
		final Source<String> a = new Source<String>("a", 2, 5);
		assertTrue(a.compareTo(new Source<String>("b", 1, 1)) < 0);
		assertTrue(a.compareTo(new Source<String>("a", 1, 9)) > 0);
		assertTrue(a.compareTo(new Source<String>("a", 2, 6)) < 0);
		assertEquals(a, new Source<String>("a", 2, 5));
		// An anonymous subclass with equal fields is unequal, so equals checks the exact class.
		assertFalse(a.equals(new Source<String>("a", 2, 5)
		{
		}));
		assertEquals("Source(a:2:5)", a.toString());
	}
}
