/*
 * Keeps acetates in an in-memory map owned by this storage instance and tied to no user. The other
 * storages go through the current user's storage instead.
 */
package com.norbero.server.acetate.core.internal;

import com.norbero.server.acetate.IAcetate;
import com.norbero.server.acetate.IAcetateStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PublicAcetateStorage  implements IAcetateStorage {
	Map<String , IAcetate> acetates;
	
	public PublicAcetateStorage() {
		this.acetates = new HashMap<String, IAcetate>();
	}

	public void addAcetate(String name, IAcetate acetate) {
		acetates.put(name, acetate);
	}

	public IAcetate getAcetate(String name) {
		return acetates.get(name);
	}

	/**
	 * Copies the key set into a new array, so later changes to the map do not alter the names
	 * returned. The order is not fixed.
	 */
	public String[] getAcetateNames() {
		Set<String> names = acetates.keySet();
		return names.toArray(new String[names.size()]);
	}

	public IAcetate removeAcetate(String name) {
		return acetates.remove(name);
	}

	/**
	 * Both this and addAcetate overwrite an existing name; only this one returns the replaced
	 * acetate, or null.
	 */
	public IAcetate setAcetate(String name, IAcetate acetate) {
		return acetates.put(name, acetate);
	}

	public int getAcetateCount() {
		return acetates.size();
	}

}
