/*
 * Creates a new acetate in the given units on each call, with no shared state.
 */
package com.norbero.server.acetate.core.internal;

import com.norbero.server.acetate.IAcetate;
import com.norbero.server.acetate.IAcetateFactory;

public class AcetateFactory implements IAcetateFactory {

	public IAcetate createAcetate(IAcetate.Units units) {
		return new Acetate(units);
	}

}
