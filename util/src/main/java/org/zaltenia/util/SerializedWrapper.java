/*
 * Immutable pairing of a value with an int serial number.
 */
package org.zaltenia.util;

public final class SerializedWrapper<T>
{
	public final T value;
	public final int serial;

	public SerializedWrapper(final T value, final int serial)
	{
		this.value = value;
		this.serial = serial;
	}
}
