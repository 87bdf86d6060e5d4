package com.norbero.server.acetate.object;

/**
 * Called back by an object's accept with the object's own class.
 */
public interface IObjectVisitor {

	Object visit(IPoint point, Object userData);

	Object visit(ILineString line, Object userData);

	Object visit(IPolygon polygon, Object userData);

	Object visit(ICircle circle, Object userData);

	Object visit(IRectangle rectangle, Object userData);

	Object visit(IText text, Object userData);

	Object visit(IObjectCollection collection, Object userData);

}
