package org.zaltenia.concurrent;

/**
 * A generated object with the modification time of what it was generated from.
 */
public final class GeneratedResult<T>
{
	public final long lastModifiedTime;
	public final T object;

	public GeneratedResult(final long lastModifiedTime, final T object)
	{
		this.lastModifiedTime = lastModifiedTime;
		this.object = object;
	}
}
