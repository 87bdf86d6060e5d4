/*
 * Turns simple arguments into concrete style objects: fills, fonts, markers, marks, strokes, line,
 * point, polygon and text symbols, and AWT colours. Most methods are overloads that pass their
 * arguments unchanged to the matching constructor of the concrete class. Strokes always go through
 * Stroke.Builder, so optional dash, cap and join values take the builder's defaults when left out.
 * Colours can be built from float or int components, a packed int, or a string that is either a
 * name in a fixed lowercase table or a numeric literal.
 */
package com.norbero.server.acetate.core.internal.style;

import com.norbero.server.acetate.style.IFill;
import com.norbero.server.acetate.style.IFont;
import com.norbero.server.acetate.style.ILineSymbol;
import com.norbero.server.acetate.style.IMark;
import com.norbero.server.acetate.style.IMarker;
import com.norbero.server.acetate.style.IPointSymbol;
import com.norbero.server.acetate.style.IPolygonSymbol;
import com.norbero.server.acetate.style.IStroke;
import com.norbero.server.acetate.style.ISymbolFactory;
import com.norbero.server.acetate.style.ITextSymbol;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * A factory class for creating symbols.
 */
public class SymbolFactory implements ISymbolFactory {

	/* (non-Javadoc)
	 * @see com.norbero.server.acetate.style.ISymbolFactory#createFill(java.awt.Color, double)
	 */
	@Override
	public IFill createFill(Color color, double opacity) {
		return new Fill(color, opacity);
	}
	
	/**
	 * Creates a new fill object (see ISymbolFactory)
	 */
	public IFill createFill(Color color) {
		// Uses an opacity of 1.0, so the fill is fully opaque.
		return new Fill(color, 1.0d);
	}

	/**
	 * Creates a new font object (see the other definition of createFont for first two parameters)
	 */
	public IFont createFont(String family, double size) {
		// The font overloads differ only in which of style and weight are given; any defaults for
		// those left out belong to the Font constructors.
		return new Font(family, size);
	}
	
	/**
	 * Create a new font object (see the other definition of createFont for details on specifying a font)
	 */
	public IFont createFont(String family, double size, IFont.Style style) {
		return new Font(family, size, style);
	}

	/**
	 * Create a new font object (see the other definition of createFont for details on specifying a font)
	 */
	public IFont createFont(String family, double size, IFont.Weight weight) {
		return new Font(family, size, weight);
	}

	/**
	 * Create a new font object (see the other definition of createFont for details on specifying a font)
	 */
	@Override
	public IFont createFont(String family, double size, IFont.Style style, IFont.Weight weight) {
		return new Font(family, size, style, weight);
	}
	
	/**
	 * Creates a new line symbol object (see ISymbolFactory)
	 */
	@Override
	public ILineSymbol createLineSymbol(IStroke stroke) {
		return new LineSymbol(stroke);
	}

	/**
	 * Creates a new marker object (see ISymbolFactory)
	 */
	@Override
	public IMarker createMarker(String graphic, int width, int height, int offsetx, int offsety) {
		// Size and offsets are whole numbers and are passed through unchanged to the Marker.
		return new Marker(graphic, width, height, offsetx, offsety);
	}

	/**
	 * Creates a new mark (see ISymbolFactory, and the other versions of createMark for details) 
	 */
	public IMark createMark(IMark.Style style, IStroke stroke, IFill fill) {
		// Each createMark overload matches one Mark constructor; any defaults for the size,
		// rotation, stroke or fill left out are set by Mark, not here.
		return new Mark(style, stroke, fill);
	}
	
	/**
	 * Creates a new mark (see createMark for details) 
	 */
	public IMark createMark(IMark.Style style, double size, double rotation) {
		return new Mark(style, size, rotation);
	}

	/**
	 * Creates a new mark (see createMark for details) 
	 */
	public IMark createMark(IMark.Style style, double size) {
		return new Mark(style, size);	
	}


	/**
	 * Creates a new mark (see ISymbolFactory, and the other versions of createMark for details) 
	 */
	public IMark createMark(IMark.Style style, IFill fill, double size, double rotation) {
		return new Mark(style, fill, size, rotation);
	}


	/**
	 * Creates a new mark (see createMark for details) 
	 */
	public IMark createMark(IMark.Style style, IFill fill, double size) {
		return new Mark(style, fill, size);
	}

	/**
	 * Creates a new mark (see createMark for details) 
	 */
	public IMark createMark(IMark.Style style, IFill fill) {
		return new Mark(style, fill);
	}


	/**
	 * Creates a new mark (see ISymbolFactory, and the other versions of createMark for details) 
	 */
	public IMark createMark(IMark.Style style, IStroke stroke, double size, double rotation) {
		return new Mark(style, stroke, size, rotation);
	}


	/**
	 * Creates a new mark (see createMark for details) 
	 */
	public IMark createMark(IMark.Style style, IStroke stroke, double size) {
		return new Mark(style, stroke, size);
	}

	/**
	 * Creates a new mark (see ISymbolFactory, and the other versions of createMark for details) 
	 */
	@Override
	public IMark createMark(IMark.Style style, IStroke stroke, IFill fill, double size, double rotation) {
		return new Mark(style, stroke, fill, size, rotation);
	}

	/**
	 * Creates a new mark (see createMark for details) 
	 */
	public IMark createMark(IMark.Style style, IStroke stroke, IFill fill, double size) {
		return new Mark(style, stroke, fill, size);
	}

	/**
	 * Creates a new mark (see createMark for details) 
	 */
	public IMark createMark(IMark.Style style, IStroke stroke) {
		return new Mark(style, stroke);
	}

	/**
	 * Creates a new mark (see createMark for details) 
	 */
	public IMark createMark(IMark.Style style) {
		return new Mark(style);
	}

	/**
	 * Creates a new point symbol object (see ISymbolFactory)
	 */
	@Override
	public IPointSymbol createPointSymbol(IMark mark) {
		return new PointSymbol(mark);		
	}

	/**
	 * Creates a new polygon symbol object (see ISymbolFactory)
	 */
	@Override
	public IPolygonSymbol createPolygonSymbol(IStroke stroke, IFill fill) {
		return new PolygonSymbol(stroke, fill);
	}

	/**
	 * Creates  new strokes (see ISymbolFactory, and the other versions of createStroke for details)
	 */
	public IStroke createStroke(Color color, double width) {
		// Opacity is fixed at 1.0; the dash pattern, cap and join keep the builder defaults of
		// null, zero offset, null and null.
		return new Stroke.Builder(color, 1.0, width).build();
	}
	
	/**
	 * Creates  new strokes (see createStroke for details)
	 */
	@Override
	public IStroke createStroke(Color color, double opacity, double width) {
		return new Stroke.Builder(color, opacity, width).build();
	}
	
	/**
	 * Creates  new strokes (see createStroke for details)
	 */
	public IStroke createStroke(Color color, double opacity, double width, double[] dashArray, double dashOffset) {
		// Cap and join are not set, so the resulting stroke reports null for both and toString
		// leaves them out.
		return new Stroke.Builder(color, opacity, width).dashArray(dashArray).dashOffset(dashOffset).build();
	}
	
	/**
	 * Creates  new strokes (see ISymbolFactory, and the other versions of createStroke for details)
	 */
	@Override
	public IStroke createStroke(Color color, double opacity, double width, double[] dashArray, double dashOffset, IStroke.LineCap lineCap, IStroke.LineJoin lineJoin) {
		// The dash array is passed by reference through the builder into the stroke, so it is
		// shared with the caller.
		return new Stroke.Builder(color, opacity, width).dashArray(dashArray).dashOffset(dashOffset).lineCap(lineCap).lineJoin(lineJoin).build();
	}

	/**
	 * Creates a new text font symbol object (see ISymbolFactory)
	 */
	@Override
	public ITextSymbol createTextSymbol(IFont font, Color color) {
		return new TextSymbol(font, color);
	}
	
	/**
	 * Creates a new text font symbol object (see createTextSymbol for details)
	 */
	public ITextSymbol createTextSymbol(IFont font) {
		return new TextSymbol(font);
	}
	
	
	/**
	 * Creates a new color (see ISymbolFactory, and the other versions of createColor for details)
	 */
	public Color createColor(double r, double g, double b) {
		// The components are narrowed to float for the AWT float constructor, which takes each in
		// 0.0 to 1.0 and throws IllegalArgumentException outside that range; for example (1, 0.5,
		// 0) gives orange-red at about (255, 128, 0).
		return new Color((float)r, (float)g, (float)b);
	}
	
	/**
	 * Creates a new color (see createColor for details)
	 */
	public Color createColor(int r, int g, int b) {
		// Components are 0 to 255; AWT throws IllegalArgumentException for anything outside that
		// range.
		return new Color(r, g, b);
	}

	/**
	 * Creates a new color (see createColor for details)
	 */
	public Color createColor(int rgb) {
		// AWT reads red, green and blue from bits 16-23, 8-15 and 0-7 and makes the colour fully
		// opaque, ignoring the top byte.
		return new Color(rgb);
	}
	
	/**
	 * Creates a new color from a colour name or a numeric string (see createColor for details)
	 */
	public Color createColor(String color) {
		// Names are matched after lowercasing, so "Red" and "RED" both return Color.RED. A null
		// argument fails here with a NullPointerException before any parsing.
		Color _color = colorMap.get(color.toLowerCase());
		if (_color != null) {
			return _color;
		}
		
		// A leading '#' is replaced by "0x" before Color.decode, so "#FF0000" is parsed as
		// 0xFF0000 and gives red.
		if (color.startsWith("#")) {
			// the digits after '#' are hexadecimal
			return Color.decode("0x" + color.substring(1));
		}
		else {
			// Color.decode uses Integer.decode, so decimal, "0x" hex or leading-zero octal is
			// accepted; an unknown name such as "grey" is not in the table and throws
			// NumberFormatException.
			return Color.decode(color);
		}
	}	
	
	/**
	 * A single static table shared by every factory, filled once when the class loads and only
	 * read after that. Keys must be lowercase because lookups lowercase the input first.
	 */
	private static Map<String, Color> colorMap = new HashMap<String, Color>();
	static {
		colorMap.put("black",     Color.BLACK);
		colorMap.put("blue",      Color.BLUE);
		colorMap.put("cyan",      Color.CYAN);
		colorMap.put("darkgray",  Color.DARK_GRAY);
		colorMap.put("gray",      Color.GRAY);
		colorMap.put("green",     Color.GREEN);
		colorMap.put("lightgray", Color.LIGHT_GRAY);
		colorMap.put("magenta",   Color.MAGENTA);
		colorMap.put("orange",    Color.ORANGE);
		colorMap.put("pink",      Color.PINK);
		colorMap.put("red",       Color.RED);
		colorMap.put("white",     Color.WHITE);
		colorMap.put("yellow",    Color.YELLOW);
	}
}
