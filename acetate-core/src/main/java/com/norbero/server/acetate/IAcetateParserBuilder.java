package com.norbero.server.acetate;

import com.norbero.server.acetate.object.IObjectParser;
import com.norbero.server.acetate.style.ISymbolParser;

/**
 * Hands out the acetate, object and symbol parsers together.
 */
public interface IAcetateParserBuilder {

	IAcetateParser getAcetateParser();

	IObjectParser getObjectParser();

	ISymbolParser getSymbolParser();

}
