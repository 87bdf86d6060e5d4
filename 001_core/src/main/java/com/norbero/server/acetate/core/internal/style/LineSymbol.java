/*
 * The stroke that draws a line, as a serializable value object: {stroke: {...}}.
 */
package com.norbero.server.acetate.core.internal.style;

import com.norbero.server.acetate.style.ILineSymbol;
import com.norbero.server.acetate.style.IStroke;
import com.norbero.server.acetate.style.IStyleVisitor;

import java.io.Serializable;
import java.util.Objects;

public class LineSymbol implements ILineSymbol, Serializable {

	private static final long serialVersionUID = 1922866914624536581L;
	private final IStroke stroke;

	public LineSymbol(IStroke stroke) {
		this.stroke = stroke;
	}

	public Object accept(IStyleVisitor visitor, Object userData) {
		return visitor.visit(this, userData);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(stroke);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return Objects.equals(stroke, ((LineSymbol) obj).stroke);
	}

	@Override
	public String toString() {
		return "{stroke: " + this.stroke + "}";
	}
}
