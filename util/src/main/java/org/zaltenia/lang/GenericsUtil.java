/*
 * Unchecked cast: a wrong type fails later, where the result is used.
 */
package org.zaltenia.lang;

public final class GenericsUtil
{
	@SuppressWarnings("unchecked")
	public static <T> T cast(final Object object)
	{
		return (T) object;
	}
}
