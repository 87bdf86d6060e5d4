/*
 * Gathers SQL bind values and their type codes in two parallel lists, appended together, so index
 * i in each list describes the same parameter.
 */
package com.norbero.server.data.database.internal;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Class for collecting parameters needed for the SQL
 */
public class ParameterCollector {

	private Collection<Object> parameters = null;
	private Collection<Integer> types = null;
	
	public ParameterCollector() {		
	}

	/**
	 * Get any parameters to add to the SQL statement 
	 * @return the parameters
	 */
	public Collection<Object> getParameters() {
		return parameters;
	}
	
	public Collection<Integer> getTypes() {
		return types;
	}
	
	void addParameter (Object value, Integer type) {
		// Both lists stay null until the first parameter is added, so the getters return null
		// rather than empty lists when nothing was collected.
		if (parameters == null) {
			parameters = new ArrayList<Object>();
			types = new ArrayList<Integer>();
		}
		parameters.add (value);
		types.add (type);
		
	}
}
