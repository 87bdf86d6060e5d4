/*
 * The stroke that draws a line, as a serializable value object: {stroke: {...}}.
 */
package com.norbero.server.acetate.core.internal.style;

import com.norbero.server.acetate.style.ILineSymbol;
import com.norbero.server.acetate.style.IStroke;
import com.norbero.server.acetate.style.IStyleVisitor;

import java.io.Serializable;

/**
 * Compared by value through its stroke, so equality rests on the IStroke implementation's own
 * equals and hashCode.
 */
public class LineSymbol implements ILineSymbol, Serializable {

	private static final long serialVersionUID = 1922866914624536581L;
	private final IStroke stroke;

	public LineSymbol(IStroke stroke) {
		this.stroke = stroke;
	}

	public Object accept(IStyleVisitor visitor, Object userData) {
		// Sends this symbol to the visitor's ILineSymbol overload and returns whatever the visitor
		// returns.
		return visitor.visit(this, userData);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null stroke hashes as 0, which matches equals, where two null strokes are equal.
		result = prime * result + ((stroke == null) ? 0 : stroke.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LineSymbol other = (LineSymbol) obj;
		if (stroke == null) {
			if (other.stroke != null)
				return false;
		} else if (!stroke.equals(other.stroke))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// A null stroke prints as {stroke: null}.
		return "{stroke: " + this.stroke + "}";
	}
}
