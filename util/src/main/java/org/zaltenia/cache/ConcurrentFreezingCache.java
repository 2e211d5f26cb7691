package org.zaltenia.cache;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one value for each frozen key, made by createValue when there is none or it was dropped;
 * values are held by soft reference.
 */
public abstract class ConcurrentFreezingCache<K, F, V>
{
	public static final int SOFT = 1;

	private final ConcurrentHashMap<F, SoftReference<V>> values = new ConcurrentHashMap<F, SoftReference<V>>();
	private final Freezer<K, F> freezer;

	public ConcurrentFreezingCache(final Class<?> owner, final String name, final Object parent,
	        final int referenceType, final Freezer<K, F> freezer)
	{
		this.freezer = freezer;
	}

	public V get(final K key)
	{
		final F frozen = this.freezer.freeze(key);
		V value = held(frozen);
		if (value != null) return value;
		synchronized (this.values)
		{
			value = held(frozen);
			if (value == null)
			{
				value = createValue(key, frozen);
				this.values.put(frozen, new SoftReference<V>(value));
			}
			return value;
		}
	}

	private V held(final F frozen)
	{
		final SoftReference<V> ref = this.values.get(frozen);
		return ref != null ? ref.get() : null;
	}

	protected abstract V createValue(Object key, F frozen);
}
