/*
 * Keeps acetates as named entries in one child node of a storage that each subclass supplies. The
 * same code thus serves every durability. Each method asks getStorage afresh, so results follow
 * whatever storage the subclass returns at that moment.
 */
package com.norbero.server.acetate.core.internal;

import com.norbero.server.acetate.IAcetate;
import com.norbero.server.acetate.IAcetateStorage;
import com.norbero.server.user.Storage;

public abstract class BaseAcetateStorage implements IAcetateStorage {
    /**
     * All acetates for a storage live under this single child node name, apart from other entries
     * in the same storage.
     */
    private static final String CHILD_NAME = "com.norbero.server.acetate.impl";
    
	public void addAcetate(String name, IAcetate acetate) {
		Storage storage = getStorage();
		Storage acetateStorage = storage.node(CHILD_NAME);
		acetateStorage.put(name, acetate);
	}

	public IAcetate getAcetate(String name) {
		Storage storage = getStorage();
		Storage acetateStorage = storage.node(CHILD_NAME);
		return (IAcetate) acetateStorage.get(name, null);
	}

	/**
	 * A backing store failure while listing keys gives a count of 0 instead of an exception.
	 */
	public int getAcetateCount() {
		try {
			Storage storage = getStorage();
			Storage acetateStorage = storage.node(CHILD_NAME);
			return acetateStorage.keys().length;
		} catch (Storage.BackingStoreException e) {
			return 0;
		}
	}

	/**
	 * On the same failure, the names come back as an empty array.
	 */
	public String[] getAcetateNames() {
		try {
			Storage storage = getStorage();
			Storage acetateStorage = storage.node(CHILD_NAME);
			return acetateStorage.keys();
		} catch (Storage.BackingStoreException e) {
			return new String[0];
		}
	}

	/**
	 * The value is read before removal, so the result is the removed acetate, or null when the
	 * name was absent.
	 */
	public IAcetate removeAcetate(String name) {
		Storage storage = getStorage();
		Storage acetateStorage = storage.node(CHILD_NAME);
		IAcetate result = (IAcetate) acetateStorage.get(name, null);
		acetateStorage.remove(name);
		return result;
	}

	/**
	 * Both this and addAcetate overwrite an existing name; only this one returns the replaced
	 * acetate, or null.
	 */
	public IAcetate setAcetate(String name, IAcetate acetate) {
		Storage storage = getStorage();
		Storage acetateStorage = storage.node(CHILD_NAME);
		IAcetate result = (IAcetate) acetateStorage.get(name, null);
		acetateStorage.put(name, acetate);
		return result;
	}
	
	protected abstract Storage getStorage();

}
