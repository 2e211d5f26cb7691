/*
 * Exercises the library from the command line. Each argument reaching processArg is matched by its
 * prefix, and its value is read with getValue. The MimeTypes instance lives across arguments, so a
 * --types argument must be processed before any --ext that should find its entries.
 */
package org.zaltenia.example;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.zaltenia.collections.arrays.ArrayUtil;
import org.zaltenia.util.BaseMain;
import org.zaltenia.util.BinTimer;
import org.zaltenia.util.MimeTypes;
import org.zaltenia.util.Source;

/**
 * Calls the library classes as a user's code would: --types FILE loads a mime.types file,
 * --ext EXT looks an extension up in it, --sort N,N,... sorts a list over an int array, --delay MS
 * waits for a timer.
 */
public class LibraryExample extends BaseMain
{
	private final MimeTypes mimeTypes = new MimeTypes();

	public LibraryExample(final String[] args)
	{
		super(args);
	}

	public static void main(final String[] args)
			throws Exception
	{
		new LibraryExample(args).run();
	}

	@Override
	protected boolean processArg(final String arg)
			throws Exception
	{
		if (arg.startsWith("--types"))
		{
			this.mimeTypes.load(new FileInputStream(getValue("--types", arg)));
			System.out.println("types: " + this.mimeTypes);
		}
		else if (arg.startsWith("--ext"))
		{
			final String extension = getValue("--ext", arg);
			final String mimeType = this.mimeTypes.getMimeType(extension);
			System.out.println(extension + " is " + mimeType + ", whose primary extension is "
			        + this.mimeTypes.getPrimaryExtension(mimeType));
		}
		else if (arg.startsWith("--sort"))
		{
			final String[] parts = getValue("--sort", arg).split(",");
			final int[] numbers = new int[parts.length];
			for (int n = 0; n < parts.length; n++)
			{
				numbers[n] = Integer.parseInt(parts[n]);
			}
			// The typed asList copies the array, so sorting the list leaves numbers as given. For
			// 3,1,2 the line shows the list as [1, 2, 3] and the array as [3, 1, 2].
			final List<Integer> list = ArrayUtil.asList(numbers);
			Collections.sort(list);
			System.out.println("sorted " + list + ", the array stays " + Arrays.toString(numbers));
			final List<Source<String>> positions = new ArrayList<Source<String>>();
			for (int n = 0; n < numbers.length; n++)
			{
				// The Sources share "args" and 1 and differ only in the parsed number, so their
				// order comes from how Source compares that last value.
				positions.add(new Source<String>("args", 1, numbers[n]));
			}
			Collections.sort(positions);
			System.out.println("positions " + positions);
		}
		else if (arg.startsWith("--delay"))
		{
			final long delay = Long.parseLong(getValue("--delay", arg));
			// await blocks this thread until the timer's callback counts the latch down, so the
			// message prints only after the timer has fired.
			final CountDownLatch fired = new CountDownLatch(1);
			BinTimer.schedule(new Runnable()
			{
				public void run()
				{
					fired.countDown();
				}
			}, delay);
			fired.await();
			System.out.println("timer fired after " + delay + " ms");
		}
		else
		{
			System.out.println("unknown argument " + arg);
			// Returns true only for an argument that matched none of the prefixes; each handled
			// one returns false.
			return true;
		}
		return false;
	}
}
