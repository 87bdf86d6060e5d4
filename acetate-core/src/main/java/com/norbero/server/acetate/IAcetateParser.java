package com.norbero.server.acetate;

/**
 * Builds an acetate from a structure of maps and lists (or beans).
 */
public interface IAcetateParser {

	IAcetate parseAcetate(Object source);

}
