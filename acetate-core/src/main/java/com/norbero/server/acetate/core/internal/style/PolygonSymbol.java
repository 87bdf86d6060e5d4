/*
 * Holds the stroke and fill that together style a polygon, as a mutable, serializable value
 * object. Either part may be null, and equality and hash code both depend on the two parts. The
 * symbol hands itself to a style visitor through accept, and toString prints only the parts that
 * are set.
 */
package com.norbero.server.acetate.core.internal.style;

import com.norbero.server.acetate.style.IFill;
import com.norbero.server.acetate.style.IPolygonSymbol;
import com.norbero.server.acetate.style.IStroke;
import com.norbero.server.acetate.style.IStyleVisitor;

import java.io.Serializable;

public class PolygonSymbol implements IPolygonSymbol, Serializable {
	
	private static final long serialVersionUID = -6363023951914378653L;

	//
	// The fill used for the polygon interior
	//
	private IFill fill;

	//
	// The stroke used for the polygon exterior
	//
	private IStroke stroke;

	/**
	 * Leaves both stroke and fill null; only subclasses and same-package code can call it.
	 */
	protected PolygonSymbol() {}
	
	public PolygonSymbol(IStroke stroke, IFill fill) {
		this.stroke = stroke;
		this.fill   = fill;
	}

	/**
	 * @see com.norbero.server.acetate.style.IPolygonSymbol#getFill()
	 */
	@Override
	public IFill getFill() {
		return fill;
	}

	/**
	 * @see com.norbero.server.acetate.style.IPolygonSymbol#getStroke()
	 */
	@Override
	public IStroke getStroke() {
		return stroke;
	}

	/**
	 * @param fill the fill to set
	 */
	public void setFill(IFill fill) {
		this.fill = fill;
	}

	/**
	 * @param stroke the stroke to set
	 */
	public void setStroke(IStroke stroke) {
		this.stroke = stroke;
	}

	/**
	 * Passes this symbol to the visitor.
	 */
	public Object accept(IStyleVisitor visitor, Object userData) {
		// Double dispatch: the visitor picks its polygon overload, and whatever it returns, along
		// with the caller's userData, passes straight through.
		return visitor.visit(this, userData);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null part adds 0, so a symbol with neither part hashes to 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + ((fill == null) ? 0 : fill.hashCode());
		result = prime * result + ((stroke == null) ? 0 : stroke.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so a subclass instance never equals a plain
		// PolygonSymbol even with identical parts.
		if (getClass() != obj.getClass())
			return false;
		PolygonSymbol other = (PolygonSymbol) obj;
		if (fill == null) {
			if (other.fill != null)
				return false;
		} else if (!fill.equals(other.fill))
			return false;
		if (stroke == null) {
			if (other.stroke != null)
				return false;
		} else if (!stroke.equals(other.stroke))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(); 
				
		sb.append("{");
		if (this.stroke != null) {
			sb.append("stroke: ").append(this.stroke);
		}
		if (this.fill != null) {
			// The separator is added only when both parts are present; with neither set the result
			// is just "{}".
			if (this.stroke != null) {
				sb.append(", ");
			}
			sb.append("fill: ").append(this.fill);
		}
		sb.append("}");
		
		return sb.toString();
	}
}
