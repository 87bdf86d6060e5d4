/*
 * Reads values from a JXPath context by trying paths in turn, falling back to a default, for use
 * by the parsers.
 */
package com.norbero.server.acetate.core.internal;

import org.apache.commons.jxpath.JXPathContext;

public class BaseParser {
	
	/**
	 * Tries each name in array order and returns the first value that is already a Number. A
	 * string such as "3" is skipped, and the default comes back when nothing matches.
	 */
	protected Number getNumber(JXPathContext jx, String[] names, Number defaultValue) {
		for (String name : names) {
			Object value = jx.getValue(name);
			if (value instanceof Number) {
				return (Number) value;
			}			
		}
		return defaultValue;
	}
	
	protected Number getNumber(JXPathContext jx, String name, Number defaultValue) {		
		Object value = jx.getValue(name);
		if (value instanceof Number) {
			return (Number) value;
		}			
		return defaultValue;
	}
	
	/**
	 * Works like the Number lookup: only an actual String is accepted, and other types fall
	 * through to the next name.
	 */
	protected String getString(JXPathContext jx, String[] names, String defaultValue) {
		for (String name : names) {
			Object value = jx.getValue(name);
			if (value instanceof String) {
				return (String) value;
			}			
		}
		return defaultValue;
	}
	
	protected String getString(JXPathContext jx, String name, String defaultValue) {		
		Object value = jx.getValue(name);
		if (value instanceof String) {
			return (String) value;
		}			
		return defaultValue;
	}
	
	protected Object get(JXPathContext jx, String[] names) {
		return get(jx, names, null);
	}
	
	/**
	 * Unlike the typed getters, returns the first non-null value of any type.
	 */
	protected Object get(JXPathContext jx, String[] names, Object defaultValue) {
		for (String name : names) {
			Object object = jx.getValue(name);
			if (object != null) {
				return object;
			}			
		}
		return defaultValue;
	}
}
