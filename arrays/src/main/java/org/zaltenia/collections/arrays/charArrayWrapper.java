/*
 * Shows a char[] as a fixed-size List<Character>: a char[] argument is cloned, while one typed as
 * Object is shared, so set changes the caller's array.
 */
package org.zaltenia.collections.arrays;

public class charArrayWrapper extends java.util.AbstractList<Character> {
	protected char [] array;
	public charArrayWrapper(Object array) {
		if(!(array instanceof char[])) {
			throw new ClassCastException(array + " is not an array!");
		}
		this.array = (char [])array;
	}
	
	public charArrayWrapper(char [] array) {
		this.array = array.clone();
	}

	public Character get(int i) {
		return new Character(array[i]);
	}

	public Character set(int i,Character o) {
		// A null Character fails instanceof and throws ClassCastException, not
		// NullPointerException.
		if(!(o instanceof Character)) {
			throw new java.lang.ClassCastException("not a " + "char");
		}
		char old = array[i];
		array[i] = o.charValue();
		return new Character(old);
	}

	public int size() {
		return array.length;
	}
}
