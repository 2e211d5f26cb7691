/*
 * Reads a whole byte stream into text in a given charset.
 */
package org.zaltenia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public final class IOUtil
{
	/**
	 * Reads the stream to its end and closes it.
	 */
	public static String readString(final InputStream in, final Charset charset)
			throws IOException
	{
		// Closing the reader also closes the stream, and the finally does this even when a read
		// fails.
		final Reader reader = new InputStreamReader(in, charset);
		try
		{
			final StringBuilder sb = new StringBuilder();
			final char[] buf = new char[4096];
			int r;
			while ((r = reader.read(buf)) != -1)
			{
				sb.append(buf, 0, r);
			}
			return sb.toString();
		}
		finally
		{
			reader.close();
		}
	}
}
