/*
 * Shows any array, primitive or not, as a fixed-size raw List through java.lang.reflect.Array, and
 * keeps the given array itself, so set writes straight into it.
 */
package org.zaltenia.collections.arrays;

public class ArrayWrapper extends java.util.AbstractList {
	protected Object array;
	public ArrayWrapper(Object array) {
		if(!array.getClass().isArray()) {
			throw new ClassCastException(array + " is not an array!");
		}
		this.array = array;
	}

	public Object get(int i) {
		return java.lang.reflect.Array.get(array,i);
	}

	/**
	 * Array.set unboxes and may widen, e.g. an Integer into a long[], and throws
	 * IllegalArgumentException when no conversion fits.
	 */
	public Object set(int i,Object o) {
		Object old = java.lang.reflect.Array.get(array,i);
		java.lang.reflect.Array.set(array,i,o);
		return old;
	}

	public int size() {
		return java.lang.reflect.Array.getLength(array);
	}
}
