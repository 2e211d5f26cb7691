/*
 * Shows a short[] as a fixed-size List<Short>: a short[] argument is cloned, while one typed as
 * Object is shared and changed by set.
 */
package org.zaltenia.collections.arrays;

public class shortArrayWrapper extends java.util.AbstractList<Short> {
	protected short [] array;
	public shortArrayWrapper(Object array) {
		if(!(array instanceof short[])) {
			throw new ClassCastException(array + " is not an array!");
		}
		this.array = (short [])array;
	}
	
	public shortArrayWrapper(short [] array) {
		this.array = array.clone();
	}

	public Short get(int i) {
		return new Short(array[i]);
	}

	public Short set(int i,Short o) {
		// A null value fails instanceof and throws ClassCastException before shortValue is called.
		if(!(o instanceof Short)) {
			throw new java.lang.ClassCastException("not a " + "short");
		}
		short old = array[i];
		array[i] = o.shortValue();
		return new Short(old);
	}

	public int size() {
		return array.length;
	}
}
