package com.norbero.server.user;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values and child nodes of one user, kept in memory. Keys come back in the order they were first
 * put.
 */
public class Storage {

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final Map<String, Storage> children = new LinkedHashMap<String, Storage>();

	/**
	 * Gives the child node of that name, creating it on first use.
	 */
	public synchronized Storage node(String name) {
		Storage child = children.get(name);
		if (child == null) {
			child = new Storage();
			children.put(name, child);
		}
		return child;
	}

	public synchronized void put(String key, Object value) {
		values.put(key, value);
	}

	public synchronized Object get(String key, Object defaultValue) {
		Object value = values.get(key);
		return value == null ? defaultValue : value;
	}

	public synchronized String[] keys() throws BackingStoreException {
		return values.keySet().toArray(new String[values.size()]);
	}

	public synchronized void remove(String key) {
		values.remove(key);
	}

	/**
	 * The store behind a storage failed.
	 */
	public static class BackingStoreException extends Exception {

		private static final long serialVersionUID = 1L;

	}

}
