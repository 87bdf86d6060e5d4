/*
 * The mark that draws a point, as a serializable value object: {mark: {...}}.
 */
package com.norbero.server.acetate.core.internal.style;

import com.norbero.server.acetate.style.IMark;
import com.norbero.server.acetate.style.IPointSymbol;
import com.norbero.server.acetate.style.IStyleVisitor;

import java.io.Serializable;

/**
 * Neither equals nor hashCode is overridden, so two point symbols with the same mark are unequal
 * unless they are the same instance.
 */
public class PointSymbol implements IPointSymbol, Serializable {

	private static final long serialVersionUID = -4660432264858427127L;
	private final IMark mark;

	public PointSymbol(IMark mark) {
		this.mark = mark;
	}

	public Object accept(IStyleVisitor visitor, Object userData) {
		// Hands this symbol to the visitor's IPointSymbol overload.
		return visitor.visit(this, userData);
	}

	@Override
	public String toString() {
		return "{mark: " + this.mark + "}";
	}
}
