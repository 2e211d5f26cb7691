/*
 * Shows a float[] as a fixed-size List<Float>: a float[] argument is cloned, while one typed as
 * Object is shared and changed by set.
 */
package org.zaltenia.collections.arrays;

public class floatArrayWrapper extends java.util.AbstractList<Float> {
	protected float [] array;
	public floatArrayWrapper(Object array) {
		if(!(array instanceof float[])) {
			throw new ClassCastException(array + " is not an array!");
		}
		this.array = (float [])array;
	}
	
	public floatArrayWrapper(float [] array) {
		this.array = array.clone();
	}

	public Float get(int i) {
		return new Float(array[i]);
	}

	public Float set(int i,Float o) {
		// A null value fails instanceof and throws ClassCastException before floatValue is called.
		if(!(o instanceof Float)) {
			throw new java.lang.ClassCastException("not a " + "float");
		}
		float old = array[i];
		array[i] = o.floatValue();
		return new Float(old);
	}

	public int size() {
		return array.length;
	}
}
