/*
 * Stand-in for the org.ofbiz host framework's UtilMisc: only the member that the quote events call.
 */
package org.ofbiz.base.util;

import java.util.HashMap;
import java.util.Map;

public class UtilMisc {
	/**
	 * A new map of the keys and values given in turn, key first.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> toMap(Object... data) {
		Map<K, V> map = new HashMap<K, V>();
		for (int i = 0; i + 1 < data.length; i += 2)
			map.put((K) data[i], (V) data[i + 1]);
		return map;
	}
}
