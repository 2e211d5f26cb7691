/*
 * Turns arrays into fixed-size Lists by handing each one to the wrapper for its element type. Each
 * typed overload calls the wrapper constructor that takes that array type, and that constructor
 * clones the array. So set changes only the copy, never the caller's array. add and remove come
 * from AbstractList and throw UnsupportedOperationException.
 */
package org.zaltenia.collections.arrays;

import java.util.List;

public class ArrayUtil {
	public static List<Boolean> asList(boolean[] array) {
		return new booleanArrayWrapper(array);
	}
	
	public static List<Byte> asList(byte[] array) {
		return new byteArrayWrapper(array);
	}
	
	public static List<Character> asList(char[] array) {
		return new charArrayWrapper(array);
	}
	
	public static List<Double> asList(double[] array) {
		return new doubleArrayWrapper(array);
	}
	
	public static List<Float> asList(float[] array) {
		return new floatArrayWrapper(array);
	}
	
	public static List<Integer> asList(int[] array) {
		return new intArrayWrapper(array);
	}
	
	public static List<Long> asList(long[] array) {
		return new longArrayWrapper(array);
	}
	
	public static List<Short> asList(short[] array) {
		return new shortArrayWrapper(array);
	}
	
	public static List<Object> asList(Object[] array) {
		return new objectArrayWrapper(array);
	}
	
	/**
	 * Tests the eight primitive array types in turn, then Object[]. Every array of references is
	 * an Object[], so any array is matched here, and the cast selects the typed overload, which
	 * also copies.
	 */
	public static List<?> asList(Object object) {
		if(object instanceof boolean[]) {
			return asList((boolean[])object);
		} else if(object instanceof byte[]) {
			return asList((byte[])object);
		} else if(object instanceof char[]) {
			return asList((char[])object);
		} else if(object instanceof double[]) {
			return asList((double[])object);
		} else if(object instanceof float[]) {
			return asList((float[])object);
		} else if(object instanceof int[]) {
			return asList((int[])object);
		} else if(object instanceof long[]) {
			return asList((long[])object);
		} else if(object instanceof short[]) {
			return asList((short[])object);
		} else if(object instanceof Object[]) {
			return asList((Object[])object);
		}
		// Reached only for a non-array, which ArrayWrapper rejects with ClassCastException; a null
		// argument fails every instanceof and throws NullPointerException there instead.
		return new ArrayWrapper(object);
	}
}
