package org.zaltenia.concurrent;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of objects that check their source again only after a time to live, set per class in
 * milliseconds; a class with none set checks on every use.
 */
public abstract class TTLObject
{
	private static final ConcurrentHashMap<Class<?>, Long> defaultTTLs = new ConcurrentHashMap<Class<?>, Long>();

	public static void setDefaultTTLForClass(final Class<?> clazz, final long ttl)
	{
		defaultTTLs.put(clazz, ttl);
	}

	protected long getTTL()
	{
		final Long ttl = defaultTTLs.get(getClass());
		return ttl != null ? ttl : 0;
	}
}
