/*
 * Builds strokes, fills, fonts and marks, then the point, line, polygon and text symbols made from
 * them, and also java.awt.Color values from several kinds of input.
 */
package com.norbero.server.acetate.style;

import java.awt.Color;

/**
 * Creates symbols, their parts and colours.
 */
public interface ISymbolFactory {

	IFill createFill(Color color, double opacity);

	IFont createFont(String family, double size, IFont.Style style, IFont.Weight weight);

	IStroke createStroke(Color color, double opacity, double width);

	/**
	 * The longer overload adds a dash pattern and offset, a line cap and a line join to the
	 * colour, opacity and width.
	 */
	IStroke createStroke(Color color, double opacity, double width, double[] dashArray, double dashOffset, IStroke.LineCap lineCap, IStroke.LineJoin lineJoin);

	IMark createMark(IMark.Style style, IStroke stroke, IFill fill, double size, double rotation);

	/**
	 * IMarker extends IMark, so a marker can be passed to createPointSymbol like any mark.
	 */
	IMarker createMarker(String graphic, int width, int height, int offsetx, int offsety);

	IPointSymbol createPointSymbol(IMark mark);

	ILineSymbol createLineSymbol(IStroke stroke);

	IPolygonSymbol createPolygonSymbol(IStroke stroke, IFill fill);

	ITextSymbol createTextSymbol(IFont font, Color color);

	Color createColor(double r, double g, double b);

	Color createColor(int r, int g, int b);

	Color createColor(int rgb);

	Color createColor(String color);

}
