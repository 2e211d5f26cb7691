/*
 * Stand-in for the org.ofbiz host framework's GenericValue: one entity's fields, with the members
 * that the quote events call.
 */
package org.ofbiz.entity;

import java.util.Map;
import java.util.TreeMap;

public class GenericValue {
	final String entityName;
	final TreeMap<String, Object> fields = new TreeMap<String, Object>();
	/**
	 * The stored value that a find copied this from; store writes back to it.
	 */
	GenericValue origin;

	GenericValue(String entityName, Map<String, ? extends Object> fields) {
		this.entityName = entityName;
		if (fields != null)
			this.fields.putAll(fields);
	}

	public Object get(String name) {
		return fields.get(name);
	}

	public String getString(String name) {
		Object value = fields.get(name);
		return value != null ? value.toString() : null;
	}

	public void set(String name, Object value) {
		fields.put(name, value);
	}

	@Override
	public String toString() {
		return entityName + fields;
	}
}
