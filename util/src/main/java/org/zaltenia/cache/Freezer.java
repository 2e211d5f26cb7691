package org.zaltenia.cache;

/**
 * Turns a key into the immutable value that a cache holds it under.
 */
public interface Freezer<K, F>
{
	F freeze(K key);
}
