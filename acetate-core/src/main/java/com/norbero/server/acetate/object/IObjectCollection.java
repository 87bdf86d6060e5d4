package com.norbero.server.acetate.object;

/**
 * Several objects drawn as one (the multi-point, multi-line and multi-polygon types).
 */
public interface IObjectCollection extends IObject {

	void addObject(IObject object);

}
