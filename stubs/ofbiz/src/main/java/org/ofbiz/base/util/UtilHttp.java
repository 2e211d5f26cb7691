/*
 * Stand-in for the org.ofbiz host framework's UtilHttp: only the member that the quote events call.
 */
package org.ofbiz.base.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class UtilHttp {
	/**
	 * The request's locale.
	 */
	public static Locale getLocale(HttpServletRequest request) {
		return request.getLocale();
	}
}
