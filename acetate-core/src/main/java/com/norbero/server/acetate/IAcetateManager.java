package com.norbero.server.acetate;

/**
 * Gives the storage that keeps acetates of a visibility.
 */
public interface IAcetateManager {

	enum Visibility { PUBLIC, PERMENANT, SESSION, TEMPORARY }

	IAcetateStorage getAcetateStorage(Visibility visibility);

}
