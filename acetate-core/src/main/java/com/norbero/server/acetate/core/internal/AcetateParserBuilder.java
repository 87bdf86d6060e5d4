/*
 * Holds the acetate, object and symbol parsers given at construction and returns the same
 * instances on each call. A caller can therefore get a matching set of parsers from one registered
 * object. The fields are final, so the set never changes after construction.
 */
package com.norbero.server.acetate.core.internal;

import com.norbero.server.acetate.IAcetateParser;
import com.norbero.server.acetate.IAcetateParserBuilder;
import com.norbero.server.acetate.object.IObjectParser;
import com.norbero.server.acetate.style.ISymbolParser;

public class AcetateParserBuilder implements IAcetateParserBuilder {
	private final IAcetateParser acetateParser;
	private final IObjectParser objectParser;
	private final ISymbolParser symbolParser;
	
	
	public AcetateParserBuilder(IAcetateParser acetateParser,
			IObjectParser objectParser, ISymbolParser symbolParser) {
		super();
		this.acetateParser = acetateParser;
		this.objectParser = objectParser;
		this.symbolParser = symbolParser;
	}


	public IAcetateParser getAcetateParser() {
		return acetateParser;
	}


	public IObjectParser getObjectParser() {
		return objectParser;
	}


	public ISymbolParser getSymbolParser() {
		return symbolParser;
	}

}
