/*
 * Shows a byte[] as a fixed-size List<Byte>: a byte[] argument is cloned, while one typed as
 * Object is shared and written through by set.
 */
package org.zaltenia.collections.arrays;

public class byteArrayWrapper extends java.util.AbstractList<Byte> {
	protected byte [] array;
	public byteArrayWrapper(Object array) {
		if(!(array instanceof byte[])) {
			throw new ClassCastException(array + " is not an array!");
		}
		this.array = (byte [])array;
	}
	
	public byteArrayWrapper(byte [] array) {
		this.array = array.clone();
	}

	public Byte get(int i) {
		// Each read boxes into a new Byte, so two reads are equal but never ==.
		return new Byte(array[i]);
	}

	public Byte set(int i,Byte o) {
		// null fails this check and throws ClassCastException before unboxing.
		if(!(o instanceof Byte)) {
			throw new java.lang.ClassCastException("not a " + "byte");
		}
		byte old = array[i];
		array[i] = o.byteValue();
		return new Byte(old);
	}

	public int size() {
		return array.length;
	}
}
