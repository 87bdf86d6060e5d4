package com.norbero.server.acetate.style;

import java.awt.Color;

/**
 * How a line or an outline is drawn.
 */
public interface IStroke {

	enum LineCap { BUTT, ROUND, SQUARE }

	enum LineJoin { BEVEL, MITER, ROUND }

	Color getColor();

	double getOpacity();

	double getWidth();

}
