/*
 * Shows a long[] as a fixed-size List<Long>: a long[] argument is cloned, while one typed as
 * Object is shared and written through by set.
 */
package org.zaltenia.collections.arrays;

public class longArrayWrapper extends java.util.AbstractList<Long> {
	protected long [] array;
	public longArrayWrapper(Object array) {
		if(!(array instanceof long[])) {
			throw new ClassCastException(array + " is not an array!");
		}
		this.array = (long [])array;
	}
	
	public longArrayWrapper(long [] array) {
		this.array = array.clone();
	}

	public Long get(int i) {
		return new Long(array[i]);
	}

	public Long set(int i,Long o) {
		// A null value fails instanceof and throws ClassCastException before longValue is called.
		if(!(o instanceof Long)) {
			throw new java.lang.ClassCastException("not a " + "long");
		}
		long old = array[i];
		array[i] = o.longValue();
		return new Long(old);
	}

	public int size() {
		return array.length;
	}
}
