package com.norbero.server.acetate;

import com.norbero.server.acetate.object.IObjectFactory;
import com.norbero.server.acetate.style.ISymbolFactory;

/**
 * Hands out the acetate, object and symbol factories together.
 */
public interface IAcetateFactoryBuilder {

	IAcetateFactory getAcetateFactory();

	IObjectFactory getObjectFactory();

	ISymbolFactory getSymbolFactory();

}
