/*
 * Holds the acetate, object and symbol factories given at construction and returns them unchanged.
 * One registered object thus gives access to a matching set of factories. The fields are final, so
 * each getter returns the same instance on every call.
 */
package com.norbero.server.acetate.core.internal;

import com.norbero.server.acetate.IAcetateFactory;
import com.norbero.server.acetate.IAcetateFactoryBuilder;
import com.norbero.server.acetate.object.IObjectFactory;
import com.norbero.server.acetate.style.ISymbolFactory;

public class AcetateFactoryBuilder implements IAcetateFactoryBuilder {
	private final IAcetateFactory acetateFactory;
	private final IObjectFactory objectFactory;
	private final ISymbolFactory symbolFactory;
	
	public AcetateFactoryBuilder(IAcetateFactory acetateFactory, IObjectFactory objectFactory, ISymbolFactory symbolFactory) {
		super();
		this.acetateFactory = acetateFactory;
		this.objectFactory = objectFactory;
		this.symbolFactory = symbolFactory;
	}

	public IAcetateFactory getAcetateFactory() {
		return acetateFactory;
	}

	public IObjectFactory getObjectFactory() {
		return objectFactory;
	}

	public ISymbolFactory getSymbolFactory() {
		return symbolFactory;
	}

}
