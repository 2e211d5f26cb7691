/*
 * Shows a double[] as a fixed-size List<Double>: a double[] argument is cloned, while one typed as
 * Object is shared, so set writes back to the caller.
 */
package org.zaltenia.collections.arrays;

public class doubleArrayWrapper extends java.util.AbstractList<Double> {
	protected double [] array;
	public doubleArrayWrapper(Object array) {
		if(!(array instanceof double[])) {
			throw new ClassCastException(array + " is not an array!");
		}
		this.array = (double [])array;
	}
	
	public doubleArrayWrapper(double [] array) {
		this.array = array.clone();
	}

	public Double get(int i) {
		return new Double(array[i]);
	}

	public Double set(int i,Double o) {
		// A null value fails instanceof and throws ClassCastException before doubleValue is
		// called.
		if(!(o instanceof Double)) {
			throw new java.lang.ClassCastException("not a " + "double");
		}
		double old = array[i];
		array[i] = o.doubleValue();
		return new Double(old);
	}

	public int size() {
		return array.length;
	}
}
