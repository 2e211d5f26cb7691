/*
 * Shows a boolean[] as a fixed-size List<Boolean>. A boolean[] passed in is cloned, while an array
 * passed as a plain Object is shared, so set writes through to the caller.
 */
package org.zaltenia.collections.arrays;

public class booleanArrayWrapper extends java.util.AbstractList<Boolean> {
	protected boolean [] array;
	public booleanArrayWrapper(Object array) {
		if(!(array instanceof boolean[])) {
			throw new ClassCastException(array + " is not an array!");
		}
		this.array = (boolean [])array;
	}
	
	public booleanArrayWrapper(boolean [] array) {
		this.array = array.clone();
	}

	public Boolean get(int i) {
		// Returns the shared Boolean constants rather than new objects.
		return array[i]?Boolean.TRUE:Boolean.FALSE;
	}

	public Boolean set(int i,Boolean o) {
		// A null value fails instanceof, so it throws ClassCastException rather than
		// NullPointerException on unboxing.
		if(!(o instanceof Boolean)) {
			throw new java.lang.ClassCastException("not a " + "boolean");
		}
		boolean old = array[i];
		array[i] = o.booleanValue();
		return old?Boolean.TRUE:Boolean.FALSE;
	}

	public int size() {
		return array.length;
	}
}
