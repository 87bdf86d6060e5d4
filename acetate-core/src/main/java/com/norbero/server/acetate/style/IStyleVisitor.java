package com.norbero.server.acetate.style;

/**
 * Called back by a symbol's accept with the symbol's own class.
 */
public interface IStyleVisitor {

	Object visit(IPointSymbol symbol, Object userData);

	Object visit(ILineSymbol symbol, Object userData);

	Object visit(IPolygonSymbol symbol, Object userData);

	Object visit(ITextSymbol symbol, Object userData);

}
