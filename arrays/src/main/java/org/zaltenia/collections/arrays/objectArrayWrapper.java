/*
 * Shows an Object[] as a fixed-size List<Object>. An Object[] argument is cloned, but only
 * shallowly, so the elements are shared. An array typed as plain Object is kept as is, so set
 * writes into the caller's array.
 */
package org.zaltenia.collections.arrays;

public class objectArrayWrapper extends java.util.AbstractList<Object> {
	protected Object [] array;
	public objectArrayWrapper(Object array) {
		if(!(array instanceof Object[])) {
			throw new ClassCastException(array + " is not an array!");
		}
		this.array = (Object [])array;
	}
	
	public objectArrayWrapper(Object [] array) {
		this.array = array.clone();
	}

	public Object get(int i) {
		return array[i];
	}

	/**
	 * No type check: storing a value that the runtime array type rejects throws
	 * ArrayStoreException, and null is stored as is.
	 */
	public Object set(int i,Object o) {
		Object old = array[i];
		array[i] = o;
		return old;
	}

	public int size() {
		return array.length;
	}
}
