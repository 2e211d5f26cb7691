package org.zaltenia.concurrent;

/**
 * Generates its object on first use; once the TTL has passed since the last check, generates it
 * again if the source's timestamp differs from the one it was generated from.
 */
public abstract class TTLCachedObject<T> extends TTLObject
{
	private GeneratedResult<T> result;
	private long checked;

	public synchronized T getObject()
			throws Exception
	{
		final long now = System.currentTimeMillis();
		if (this.result == null)
		{
			this.result = generate(null);
			this.checked = now;
		}
		else if (now - this.checked >= getTTL())
		{
			this.checked = now;
			if (getTimestamp(this.result.object) != this.result.lastModifiedTime)
			{
				this.result = generate(this.result.object);
			}
		}
		return this.result.object;
	}

	protected abstract long getTimestamp(T old)
			throws Exception;

	protected abstract GeneratedResult<T> generate(T old)
			throws Exception;
}
