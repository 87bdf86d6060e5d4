package com.norbero.server.acetate;

import com.norbero.server.acetate.object.IObject;

/**
 * A map overlay: the objects drawn over a map, in pixel or database units.
 */
public interface IAcetate {

	enum Units { PIXEL, DATABASE }

	void addObject(IObject object);

}
