/*
 * Shows an int[] as a fixed-size List<Integer>: an int[] argument is cloned, while one typed as
 * Object is shared and written through by set.
 */
package org.zaltenia.collections.arrays;

public class intArrayWrapper extends java.util.AbstractList<Integer> {
	protected int [] array;
	public intArrayWrapper(Object array) {
		if(!(array instanceof int[])) {
			throw new ClassCastException(array + " is not an array!");
		}
		this.array = (int [])array;
	}
	
	public intArrayWrapper(int [] array) {
		this.array = array.clone();
	}

	public Integer get(int i) {
		return new Integer(array[i]);
	}

	public Integer set(int i,Integer o) {
		// A null value fails instanceof and throws ClassCastException before intValue is called.
		if(!(o instanceof Integer)) {
			throw new java.lang.ClassCastException("not a " + "int");
		}
		int old = array[i];
		array[i] = o.intValue();
		return new Integer(old);
	}

	public int size() {
		return array.length;
	}
}
