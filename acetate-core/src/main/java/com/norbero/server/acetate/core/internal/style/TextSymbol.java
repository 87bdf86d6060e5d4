/*
 * The font and colour that draw a text, as a serializable value object. toString leaves out an
 * unset colour: {font: {...}, color: '#rrggbb'}.
 */
package com.norbero.server.acetate.core.internal.style;

import com.norbero.server.acetate.style.IFont;
import com.norbero.server.acetate.style.IStyleVisitor;
import com.norbero.server.acetate.style.ITextSymbol;

import java.awt.Color;
import java.io.Serializable;

public class TextSymbol extends FormattingObject implements ITextSymbol, Serializable {

	private static final long serialVersionUID = 8879447377413565163L;
	private final IFont font;
	private final Color color;

	public TextSymbol(IFont font) {
		this(font, null);
	}

	public TextSymbol(IFont font, Color color) {
		this.font = font;
		this.color = color;
	}

	public Object accept(IStyleVisitor visitor, Object userData) {
		return visitor.visit(this, userData);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{font: ").append(this.font);
		if (this.color != null) {
			sb.append(", color: '#");
			format(sb, this.color);
			sb.append("'");
		}
		return sb.append("}").toString();
	}
}
