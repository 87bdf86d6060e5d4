/*
 * The family, size, style and weight of a text, as a serializable value object. Style and weight
 * left out are NORMAL. toString leaves out an unset family:
 * {family: 'serif', size: 12, style: 'italic', weight: 'bold'}.
 */
package com.norbero.server.acetate.core.internal.style;

import com.norbero.server.acetate.style.IFont;

import java.io.Serializable;

public class Font extends FormattingObject implements IFont, Serializable {

	private static final long serialVersionUID = 6015441254512839409L;
	private final String family;
	private final double size;
	private final Style style;
	private final Weight weight;

	public Font(String family, double size) {
		this(family, size, Style.NORMAL, Weight.NORMAL);
	}

	public Font(String family, double size, Style style) {
		this(family, size, style, Weight.NORMAL);
	}

	public Font(String family, double size, Weight weight) {
		this(family, size, Style.NORMAL, weight);
	}

	public Font(String family, double size, Style style, Weight weight) {
		this.family = family;
		this.size = size;
		this.style = style;
		this.weight = weight;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		if (this.family != null) {
			sb.append("family: '").append(this.family).append("', ");
		}
		sb.append("size: ");
		format(sb, this.size);
		sb.append(", style: '").append(String.valueOf(this.style).toLowerCase());
		sb.append("', weight: '").append(String.valueOf(this.weight).toLowerCase()).append("'}");
		return sb.toString();
	}
}
