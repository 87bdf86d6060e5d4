/*
 * The colour and opacity that fill an area, as a serializable value object. toString leaves out
 * an unset colour: {color: '#rrggbb', opacity: 1} or {opacity: 0}.
 */
package com.norbero.server.acetate.core.internal.style;

import com.norbero.server.acetate.style.IFill;

import java.awt.Color;
import java.io.Serializable;

/**
 * Extends FormattingObject, whose static format methods toString calls without a class name.
 */
public class Fill extends FormattingObject implements IFill, Serializable {

	private static final long serialVersionUID = -2390410446262420577L;
	private final Color color;
	private final double opacity;

	public Fill(Color color, double opacity) {
		this.color = color;
		this.opacity = opacity;
	}

	/**
	 * A null colour counts as 0, and opacity enters through the same bits equals compares, so
	 * equal fills hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((color == null) ? 0 : color.hashCode());
		long temp;
		temp = Double.doubleToLongBits(opacity);
		result = prime * result + (int) (temp ^ (temp >>> 32));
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
		Fill other = (Fill) obj;
		// Two fills with no colour are equal when their opacities match.
		if (color == null) {
			if (other.color != null)
				return false;
		} else if (!color.equals(other.color))
			return false;
		// Comparing bits makes a NaN opacity equal to itself.
		if (Double.doubleToLongBits(opacity) != Double
				.doubleToLongBits(other.opacity))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		if (this.color != null) {
			sb.append("color: '#");
			// Only the low 24 bits of the colour's RGB are written, so its alpha is not shown; red
			// with opacity 0.5 gives {color: '#ff0000', opacity: 0.5}.
			format(sb, this.color);
			sb.append("', ");
		}
		sb.append("opacity: ");
		format(sb, this.opacity);
		return sb.append("}").toString();
	}
}
