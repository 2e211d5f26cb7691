/*
 * Stand-in for the org.ofbiz host framework's UtilProperties: only the member that the quote events
 * call.
 */
package org.ofbiz.base.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class UtilProperties {
	/**
	 * The resource bundle's message for the key, else the key itself.
	 */
	public static String getMessage(String resource, String key, Locale locale) {
		try {
			return ResourceBundle.getBundle(resource, locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
