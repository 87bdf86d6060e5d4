/*
 * The colour and opacity that fill an area, as a serializable value object. toString leaves out
 * an unset colour: {color: '#rrggbb', opacity: 1} or {opacity: 0}.
 */
package com.norbero.server.acetate.core.internal.style;

import com.norbero.server.acetate.style.IFill;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

public class Fill extends FormattingObject implements IFill, Serializable {

	private static final long serialVersionUID = -2390410446262420577L;
	private final Color color;
	private final double opacity;

	public Fill(Color color, double opacity) {
		this.color = color;
		this.opacity = opacity;
	}

	@Override
	public int hashCode() {
		return Objects.hash(color, opacity);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Fill other = (Fill) obj;
		return Objects.equals(color, other.color) && Double.compare(opacity, other.opacity) == 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		if (this.color != null) {
			sb.append("color: '#");
			format(sb, this.color);
			sb.append("', ");
		}
		sb.append("opacity: ");
		format(sb, this.opacity);
		return sb.append("}").toString();
	}
}
