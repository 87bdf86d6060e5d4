/*
 * A mark drawn from an external graphic of a size in pixels, offset from the point, as a
 * serializable value object: {graphic: '...', width: 24, height: 30, xoffset: -8, yoffset: -28}.
 */
package com.norbero.server.acetate.core.internal.style;

import com.norbero.server.acetate.style.IMarker;

import java.io.Serializable;

public class Marker implements IMarker, Serializable {

	private static final long serialVersionUID = -1557004409963390478L;
	private final String graphic;
	private final int width;
	private final int height;
	private final int offsetx;
	private final int offsety;

	public Marker(String graphic, int width, int height, int offsetx, int offsety) {
		this.graphic = graphic;
		this.width = width;
		this.height = height;
		this.offsetx = offsetx;
		this.offsety = offsety;
	}

	@Override
	public String toString() {
		return "{graphic: '" + graphic + "', width: " + width + ", height: " + height + ", xoffset: " + offsetx + ", yoffset: " + offsety + "}";
	}
}
