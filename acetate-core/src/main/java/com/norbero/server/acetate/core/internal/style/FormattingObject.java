/*
 * Writes numbers and colours into the text form of the symbols and objects: a whole number
 * without decimals (2, not 2.0), any other number as Double.toString writes it, a colour as six
 * lower-case hex digits (rrggbb) without the '#'.
 */
package com.norbero.server.acetate.core.internal.style;

import java.awt.Color;

public abstract class FormattingObject {

	public static void format(StringBuilder sb, double value) {
		if (value == Math.rint(value) && !Double.isInfinite(value)) {
			sb.append((long) value);
		} else {
			sb.append(value);
		}
	}

	public static void format(StringBuilder sb, Color color) {
		sb.append(String.format("%06x", color.getRGB() & 0xffffff));
	}

}
