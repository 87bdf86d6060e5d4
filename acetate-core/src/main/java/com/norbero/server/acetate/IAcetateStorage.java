/*
 * Adds, reads, replaces and removes acetates by name, and counts and lists the names held.
 */
package com.norbero.server.acetate;

/**
 * Acetates kept by name.
 */
public interface IAcetateStorage {

	void addAcetate(String name, IAcetate acetate);

	IAcetate getAcetate(String name);

	IAcetate setAcetate(String name, IAcetate acetate);

	IAcetate removeAcetate(String name);

	int getAcetateCount();

	String[] getAcetateNames();

}
