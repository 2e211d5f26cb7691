/*
 * Stand-in for the org.ofbiz host framework's GenericDelegator: an in-memory store with the members
 * that the quote events call. A find answers copies; only create, store and storeAll change the
 * store. A value's key is the fields that it was found by.
 */
package org.ofbiz.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericDelegator {
	private final List<GenericValue> values = new ArrayList<GenericValue>();
	private final Map<String, Integer> sequences = new HashMap<String, Integer>();

	public GenericValue makeValue(String entityName) {
		return new GenericValue(entityName, null);
	}

	public GenericValue makeValue(String entityName, Map<String, ? extends Object> fields) {
		return new GenericValue(entityName, fields);
	}

	public synchronized String getNextSeqId(String entityName) {
		Integer next = sequences.get(entityName);
		next = next != null ? next + 1 : 10000;
		sequences.put(entityName, next);
		return next.toString();
	}

	public synchronized List<GenericValue> findByAnd(String entityName, Map<String, ? extends Object> fields)
			throws GenericEntityException {
		List<GenericValue> found = new ArrayList<GenericValue>();
		for (GenericValue value : values)
			if (value.entityName.equals(entityName) && matches(value, fields)) {
				GenericValue copy = new GenericValue(entityName, value.fields);
				copy.origin = value;
				found.add(copy);
			}
		return found;
	}

	private static boolean matches(GenericValue value, Map<String, ? extends Object> fields) {
		for (Map.Entry<String, ? extends Object> field : fields.entrySet()) {
			Object have = value.fields.get(field.getKey());
			if (have == null ? field.getValue() != null : !have.equals(field.getValue()))
				return false;
		}
		return true;
	}

	public GenericValue findByPrimaryKey(String entityName, Map<String, ? extends Object> fields)
			throws GenericEntityException {
		List<GenericValue> found = findByAnd(entityName, fields);
		return found.isEmpty() ? null : found.get(0);
	}

	public synchronized GenericValue create(GenericValue value) throws GenericEntityException {
		GenericValue stored = new GenericValue(value.entityName, value.fields);
		values.add(stored);
		value.origin = stored;
		return value;
	}

	/**
	 * Writes a found value back over what it was found from; a value that wasn't found is created.
	 */
	public synchronized int store(GenericValue value) throws GenericEntityException {
		if (value.origin == null)
			create(value);
		value.origin.fields.clear();
		value.origin.fields.putAll(value.fields);
		return 1;
	}

	public int storeAll(List<GenericValue> values) throws GenericEntityException {
		for (GenericValue value : values)
			store(value);
		return values.size();
	}

	/**
	 * The stored values, one a line.
	 */
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		for (GenericValue value : values)
			sb.append(value).append('\n');
		return sb.toString();
	}
}
