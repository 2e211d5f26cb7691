/*
 * Checks the list views over arrays. The typed asList overloads give lists that copy the array.
 * asList(Object) picks a wrapper class by the array's component type. The wrappers built from an
 * Object write through to that array and refuse values of the wrong type with ClassCastException.
 */
package org.zaltenia.collections.arrays;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class ArrayUtilTest {
	@Test
	public void typedListsCopyTheArray() {
		int[] ints = { 1, 2 };
		// Setting element 0 to 5 must leave ints[0] at 1, so a change to this list never reaches
		// the array.
		List<Integer> list = ArrayUtil.asList(ints);
		list.set(0, 5);
		assertEquals(1, ints[0]);
		assertEquals(Integer.valueOf(5), list.get(0));

		String[] strings = { "a" };
		List<Object> objects = ArrayUtil.asList(strings);
		objects.set(0, "b");
		assertEquals("a", strings[0]);
	}

	@Test
	public void asListOfObjectChoosesTheTypedWrapper() {
		// Held as Object so the call binds to asList(Object), not to the char[] overload.
		Object chars = new char[] { 'x' };
		assertTrue(ArrayUtil.asList(chars) instanceof charArrayWrapper);
		assertTrue(ArrayUtil.asList((Object) new double[0]) instanceof doubleArrayWrapper);
		assertTrue(ArrayUtil.asList((Object) new String[0]) instanceof objectArrayWrapper);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void objectConstructorSharesAndSetChecksTheType() {
		long[] longs = { 1L };
		// The cast to Object selects the Object constructor; the list then shares longs, so set(0,
		// 7L) shows up in longs[0].
		List list = new longArrayWrapper((Object) longs);
		list.set(0, 7L);
		assertEquals(7L, longs[0]);
		try {
			list.set(0, "7");
			fail();
		} catch (ClassCastException e) {
		}
		try {
			// Null is refused with ClassCastException too, not stored as zero.
			list.set(0, null);
			fail();
		} catch (ClassCastException e) {
		}
		try {
			// The Object constructor also refuses an array of a different primitive type.
			new longArrayWrapper((Object) new int[0]);
			fail();
		} catch (ClassCastException e) {
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void arrayWrapperReflectsOverAnyArray() {
		short[] shorts = { 1, 2, 3 };
		List list = new ArrayWrapper(shorts);
		assertEquals(3, list.size());
		list.set(2, (short) 9);
		assertEquals(9, shorts[2]);
		try {
			// A String is not an array, so asList refuses it with ClassCastException.
			ArrayUtil.asList("not an array");
			fail();
		} catch (ClassCastException e) {
		}
	}
}
