/*
 * A shape drawn at a point: its style, outline stroke, fill, size in pixels and rotation in
 * degrees, as a serializable value object. Parts left out of a constructor are null (stroke,
 * fill), 10 (size) and 0 (rotation). toString leaves out an unset stroke or fill:
 * {style: 'circle', size: 10, rotation: 0, stroke: {...}, fill: {...}}.
 */
package com.norbero.server.acetate.core.internal.style;

import com.norbero.server.acetate.style.IFill;
import com.norbero.server.acetate.style.IMark;
import com.norbero.server.acetate.style.IStroke;

import java.io.Serializable;

public class Mark extends FormattingObject implements IMark, Serializable {

	private static final long serialVersionUID = 2279262541926440866L;
	private static final double SIZE = 10;
	private final Style style;
	private final IStroke stroke;
	private final IFill fill;
	private final double size;
	private final double rotation;

	public Mark(Style style) {
		this(style, null, null, SIZE, 0);
	}

	public Mark(Style style, double size) {
		this(style, null, null, size, 0);
	}

	public Mark(Style style, double size, double rotation) {
		this(style, null, null, size, rotation);
	}

	public Mark(Style style, IFill fill) {
		this(style, null, fill, SIZE, 0);
	}

	public Mark(Style style, IFill fill, double size) {
		this(style, null, fill, size, 0);
	}

	public Mark(Style style, IFill fill, double size, double rotation) {
		this(style, null, fill, size, rotation);
	}

	public Mark(Style style, IStroke stroke) {
		this(style, stroke, null, SIZE, 0);
	}

	public Mark(Style style, IStroke stroke, double size) {
		this(style, stroke, null, size, 0);
	}

	public Mark(Style style, IStroke stroke, double size, double rotation) {
		this(style, stroke, null, size, rotation);
	}

	public Mark(Style style, IStroke stroke, IFill fill) {
		this(style, stroke, fill, SIZE, 0);
	}

	public Mark(Style style, IStroke stroke, IFill fill, double size) {
		this(style, stroke, fill, size, 0);
	}

	public Mark(Style style, IStroke stroke, IFill fill, double size, double rotation) {
		this.style = style;
		this.stroke = stroke;
		this.fill = fill;
		this.size = size;
		this.rotation = rotation;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{style: '").append(String.valueOf(this.style).toLowerCase()).append("', size: ");
		format(sb, this.size);
		sb.append(", rotation: ");
		format(sb, this.rotation);
		if (this.stroke != null) {
			sb.append(", stroke: ").append(this.stroke);
		}
		if (this.fill != null) {
			sb.append(", fill: ").append(this.fill);
		}
		return sb.append("}").toString();
	}
}
