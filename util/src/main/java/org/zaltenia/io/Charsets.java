/*
 * Holds the UTF-8 charset once, so callers needn't look it up by name.
 */
package org.zaltenia.io;

import java.nio.charset.Charset;

public final class Charsets
{
	public static final Charset UTF8 = Charset.forName("UTF-8");
}
