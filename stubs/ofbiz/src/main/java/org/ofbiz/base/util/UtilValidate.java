/*
 * Stand-in for the org.ofbiz host framework's UtilValidate: only the member that the quote events
 * call.
 */
package org.ofbiz.base.util;

public class UtilValidate {
	public static boolean isNotEmpty(Object[] array) {
		return array != null && array.length > 0;
	}
}
