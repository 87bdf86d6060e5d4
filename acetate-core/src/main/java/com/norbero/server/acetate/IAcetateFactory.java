package com.norbero.server.acetate;

/**
 * Creates empty acetates.
 */
public interface IAcetateFactory {

	IAcetate createAcetate(IAcetate.Units units);

}
