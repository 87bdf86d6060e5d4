/*
 * Turns loosely structured style descriptions, meaning any object JXPath can navigate, into
 * stroke, fill, font, mark and symbol objects built by an injected ISymbolFactory. Each public
 * entry point wraps its source in a lenient JXPathContext, so a missing path reads as null instead
 * of throwing. Properties are then read by trying several alias spellings and falling back to
 * per-instance defaults. The symbol-level methods look for a "symbol" child, then a "style" child,
 * and otherwise parse the source itself; mark parsing delegates to the fill and stroke parsers,
 * optionally on a nested "mark" child.
 */
package com.norbero.server.acetate.core.internal.style;

import com.norbero.server.acetate.core.internal.BaseParser;
import com.norbero.server.acetate.style.IFill;
import com.norbero.server.acetate.style.IFont;
import com.norbero.server.acetate.style.ILineSymbol;
import com.norbero.server.acetate.style.IMark;
import com.norbero.server.acetate.style.IPointSymbol;
import com.norbero.server.acetate.style.IPolygonSymbol;
import com.norbero.server.acetate.style.IStroke;
import com.norbero.server.acetate.style.ISymbolFactory;
import com.norbero.server.acetate.style.ISymbolParser;
import com.norbero.server.acetate.style.ITextSymbol;
import com.norbero.support.graphics.ColorFactory;

import java.awt.Color;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathContextFactory;

/**
 * Holds only the symbol factory and a JXPath context factory, and every parse call builds its own
 * context, so no parse state carries over from one call to the next.
 */
public class SymbolParser extends BaseParser implements ISymbolParser {

    /**
     * Every result object is created through this factory; the parser only decides which arguments
     * to pass.
     */
    private final ISymbolFactory                        symbolFactory;
    /**
     * Obtained once in the constructor and reused to build a fresh context for each parsed object.
     */
    private final JXPathContextFactory                  factory;

    /**
     * Named dash patterns whose base units are scaled by the line width in getDashArray;
     * parseStroke matches the constant name through valueOf on the upper-cased style string, not
     * the name field.
     */
    private enum StrokeStyle {
        /**
         * The empty array differs from SOLID's null, but parseStroke returns early for "none"
         * before the enum lookup, so this constant is not selected there.
         */
        NONE("none", new double[0]),
        /**
         * A null pattern makes getDashArray return null, giving an undashed line; this is also the
         * fallback for unrecognised style names.
         */
        SOLID("solid", null),
        SHORTDASH("shortdash", new double[] { 4, 1 }),
        SHORTDOT("shortdot", new double[] { 1, 1 }),
        SHORTDASHDOT("shortdashdot", new double[] { 4, 1, 1, 1 }),
        SHORTDASHDOTDOT("shortdashdotdot", new double[] { 4, 1, 1, 1, 1, 1 }),
        DOT("dot", new double[] { 1, 3 }),
        DASH("dash", new double[] { 4, 3 }),
        LONGDASH("longdash", new double[] { 8, 3 }),
        DASHDOT("dashdot", new double[] { 4, 3, 1, 3 }),
        LONGDASHDOT("longdashdot", new double[] { 8, 3, 1, 3 }),
        LONGDASHDOTDOT("longdashdotdot", new double[] { 8, 3, 1, 3, 1, 3 });

        private final String name;
        private final double[] dashArray;

        private StrokeStyle(String name, double[] dashArray) {
            this.name = name;
            this.dashArray = dashArray;
        }

        public String getName() {
            return name;
        }

        /**
         * Builds a new array on each call, so the enum's own pattern is never modified; dashes at
         * even indices are scaled by half the width and gaps at odd indices by twice the width.
         * For example, DASH {4, 3} at width 2 gives {4, 12}, and at width 1 gives {2, 6}.
         */
        public double[] getDashArray(double width) {
            double[] dashArray = (this.dashArray == null ? null : new double[this.dashArray.length]);
            if (dashArray != null) {
                for (int i = 0; i < dashArray.length; i++) {
                    if (i % 2 == 0)
                        dashArray[i] = (this.dashArray[i] * (width * 0.5));
                    else
                        dashArray[i] = (this.dashArray[i] * (width * 2.0));
                }
                return dashArray;
            }
            return dashArray;
        }

        /**
         * Every pattern starts at offset zero.
         */
        public double getDashOffset() {
            return 0D;
        }

    }

    /**
     * getColor tries aliases in array order and the first one that yields a colour wins, so
     * earlier spellings take precedence; slash forms are JXPath paths into a nested "stroke"
     * child.
     */
    private static final String[]                       STROKE_COLOR           = new String[] { "strokeColor", "stroke/color", "stroke/colour", "stroke-color", "stroke-colour", "strokecolor", "strokecolour", "strokeColour" };
    private static final String[]                       STROKE_OPACITY         = new String[] { "strokeOpacity", "stroke/opacity", "stroke-opacity", "strokeopacity" };
    private static final String[]                       STROKE_WIDTH           = new String[] { "strokeWidth", "stroke/width", "stroke-width", "strokewidth" };
    /**
     * "strokeDashstyle" is tried before the other spellings, so it wins if several are present.
     */
    private static final String[]                       STROKE_STYLE           = new String[] { "strokeDashstyle", "strokeStyle", "stroke/style", "stroke-style", "strokestyle" };
    private static final String[]                       STROKE_LINECAP         = new String[] { "strokeLinecap", "stroke/linecap", "stroke-linecap", "strokelinecap" };
    private static final String[]                       STROKE_LINEJOIN        = new String[] { "strokeLinejoin", "stroke/linejoin", "stroke-linejoin", "strokelinejoin" };

    private static final String[]                       FILL_COLOR             = new String[] { "fillColor", "fill/color", "fill/colour", "fill-color", "fill-colour", "fillcolor", "fillcolour", "fillColour" };
    private static final String[]                       FILL_OPACITY           = new String[] { "fillOpacity", "fill/opacity", "fill-opacity", "fillopacity" };

    private static final String[]                       FONT_FAMILY            = new String[] { "fontFamily", "font/family", "font-family", "fontfamily" };
    private static final String[]                       FONT_STYLE             = new String[] { "fontStyle", "font/style", "font-style", "fontstyle" };
    private static final String[]                       FONT_COLOR             = new String[] { "fontColor", "font/color", "font-color", "fontcolor", "fontColour", "font/colour", "font-colour", "fontcolour" };
    private static final String[]                       FONT_WEIGHT            = new String[] { "fontWeight", "font/weight", "font-weight", "fontweight" };
    private static final String[]                       FONT_SIZE              = new String[] { "fontSize", "font/size", "font-size", "fontsize" };

    private static final String[]                       MARK_STYLE             = new String[] { "markStyle", "mark/style", "mark-style", "markstyle" };
    private static final String[]                       MARK_ROTATION          = new String[] { "markRotation", "mark/rotation", "mark-rotation", "markrotation" };
    private static final String[]                       MARK_SIZE              = new String[] { "markSize", "mark/size", "mark-size", "marksize" };
    /**
     * Unlike the other groups, this one has no slash form, so a nested "external" child is not
     * consulted.
     */
    private static final String[]                       EXTERNAL_GRAPHIC       = new String[] { "externalGraphic", "external-graphic", "externalgraphic" };
    private static final String[]                       GRAPHIC_HEIGHT         = new String[] { "graphicHeight", "graphic/height", "graphic-height", "graphicheight" };
    private static final String[]                       GRAPHIC_WIDTH          = new String[] { "graphicWidth", "graphic/width", "graphic-width", "graphicwidth" };
    private static final String[]                       GRAPHIC_XOFFSET        = new String[] { "graphicXOffset", "graphic/xoffset", "graphic-xoffset", "graphicxoffset" };
    private static final String[]                       GRAPHIC_YOFFSET        = new String[] { "graphicYOffset", "graphic/yoffset", "graphic-yoffset", "graphicyoffset" };

    /**
     * Child names looked up directly with jx.getValue rather than through the alias arrays.
     */
    private static final String                         SYMBOL                 = "symbol";
    private static final String                         MARK                   = "mark";

    /**
     * Colour defaults are null, so a stroke or fill with no colour property at all comes out as an
     * empty one.
     */
    private final Number                                defaultStrokeOpacity   = 1;
    private final Number                                defaultStrokeWidth     = 1;
    private final Color                                 defaultStrokeColor     = null;
    private final String                                defaultStrokeStyle     = "solid";
    private final String                                defaultStrokeLinecap   = "round";
    private final String                                defaultStrokeLinejoin  = "round";
    private final Number                                defaultFillOpacity     = 1;
    private final Color                                 defaultFillColor       = null;
    private final String                                defaultFontFamily      = null;
    private final Number                                defaultFontSize        = 12;
    private final String                                defaultFontStyle       = null;
    private final String                                defaultFontWeight      = null;
    private final Color                                 defaultFontColor       = null;
    private final Number                                defaultMarkRotation    = 0;
    /**
     * Serves as the default point radius rather than the size, so an unstyled mark ends up 20
     * units across.
     */
    private final Number                                defaultMarkSize        = 10;
    private final String                                defaultMarkStyle       = null;
    /**
     * These four defaults apply only when an external graphic is named; they are truncated to ints
     * when passed to createMarker.
     */
    private final Number                                defaultGraphicWidth    = 24;
    private final Number                                defaultGraphicHeight   = 30;
    private final Number                                defaultGraphicXOffset  = -8;
    private final Number                                defaultGraphicYOffset  = -28;

    public SymbolParser(ISymbolFactory symbolFactory) {
        this.symbolFactory = symbolFactory;
        this.factory = JXPathContextFactory.newInstance();
    }

    /**
     * The lenient context lets absent properties read as null, so partial descriptions fall
     * through to the defaults instead of raising JXPath errors.
     */
    public IStroke parseStroke(Object source) {
        JXPathContext jx = factory.newContext(null, source); {
            jx.setLenient(true);
        }
        return parseStroke(jx);
    }

    /**
     * The style is checked before the colour, so "none" yields an empty stroke even when a colour
     * is present.
     */
    protected IStroke parseStroke(JXPathContext jx) {
        String style = getString(jx, STROKE_STYLE, defaultStrokeStyle);
        if ("none".equalsIgnoreCase(style))
            return symbolFactory.createStroke(null, 0D, 0D);

        Color color = getColor(jx, STROKE_COLOR, defaultStrokeColor);
        // A missing colour or one with zero alpha gives an empty stroke with null colour and zero
        // opacity and width; the separate opacity property is only read after this check.
        if ((color == null) || (color.getAlpha() == 0))
            return symbolFactory.createStroke(null, 0D, 0D);

        String cap = getString(jx, STROKE_LINECAP, defaultStrokeLinecap);
        String join = getString(jx, STROKE_LINEJOIN, defaultStrokeLinejoin);
        Number opacity = getNumber(jx, STROKE_OPACITY, defaultStrokeOpacity);
        Number width = getNumber(jx, STROKE_WIDTH, defaultStrokeWidth);

        StrokeStyle strokeStyle;
        try {
            // For example, "shortDash" upper-cases to SHORTDASH and matches, while "short-dash"
            // throws and falls back to SOLID.
            strokeStyle = StrokeStyle.valueOf(style.toUpperCase());
        } catch (IllegalArgumentException e) {
            strokeStyle = StrokeStyle.SOLID;
        }

        IStroke.LineCap strokeLineCap;
        try {
            // Unrecognised cap or join names fall back to ROUND instead of failing the whole
            // stroke.
            strokeLineCap = IStroke.LineCap.valueOf(cap.toUpperCase());
        } catch (IllegalArgumentException e) {
            strokeLineCap = IStroke.LineCap.ROUND;
        }

        IStroke.LineJoin strokeLinejoin;
        try {
            strokeLinejoin = IStroke.LineJoin.valueOf(join.toUpperCase());
        } catch (IllegalArgumentException e) {
            strokeLinejoin = IStroke.LineJoin.ROUND;
        }

        // The width is used both as the stroke width and as the scale for the dash pattern, so
        // thicker lines get proportionally longer dashes and gaps.
        return symbolFactory.createStroke(color, opacity.doubleValue(), width.doubleValue(), strokeStyle.getDashArray(width.doubleValue()), strokeStyle.getDashOffset(), strokeLineCap, strokeLinejoin);
    }

    public IFill parseFill(Object source) {
        JXPathContext jx = factory.newContext(null, source); {
            jx.setLenient(true);
        }
        return parseFill(jx);
    }

    /**
     * Follows the same colour gate as strokes: no colour or zero alpha yields a fill with null
     * colour and zero opacity.
     */
    protected IFill parseFill(JXPathContext jx) {
        Color color = getColor(jx, FILL_COLOR, defaultFillColor);
        if ((color == null) || (color.getAlpha() == 0))
            return symbolFactory.createFill(null, 0D);

        Number opacity = getNumber(jx, FILL_OPACITY, defaultFillOpacity);
        return symbolFactory.createFill(color, opacity.doubleValue());
    }

    /**
     * Reads no colour; the text colour is resolved separately in parseTextSymbol.
     */
    public IFont parseFont(Object source) {
        JXPathContext jx = factory.newContext(null, source); {
            jx.setLenient(true);
        }

        String family = getString(jx, FONT_FAMILY, defaultFontFamily);
        Number size = getNumber(jx, FONT_SIZE, defaultFontSize);
        String style = getString(jx, FONT_STYLE, defaultFontStyle);
        String weight = getString(jx, FONT_WEIGHT, defaultFontWeight);

        // equalsIgnoreCase returns false for null, so a missing style maps to NORMAL, as does any
        // value other than oblique or italic.
        IFont.Style _style = ("oblique".equalsIgnoreCase(style) ? IFont.Style.OBLIQUE : ("italic".equalsIgnoreCase(style) ? IFont.Style.ITALIC : IFont.Style.NORMAL));
        // Only the word "bold" is recognised; numeric weights such as "700" map to NORMAL.
        IFont.Weight _weight = ("bold".equalsIgnoreCase(weight) ? IFont.Weight.BOLD : IFont.Weight.NORMAL);

        return symbolFactory.createFont(family, size.doubleValue(), _style, _weight);
    }

    public IMark parseMark(Object source) {
        JXPathContext jx = factory.newContext(null, source); {
            jx.setLenient(true);
        }

        // An external graphic takes priority, and in that case mark style, size, rotation, fill
        // and stroke are not read at all.
        String externalGraphic = getString(jx, EXTERNAL_GRAPHIC, null);
        if (externalGraphic != null) {
            Number graphicWidth = getNumber(jx, GRAPHIC_WIDTH, defaultGraphicWidth);
            Number graphicHeight = getNumber(jx, GRAPHIC_HEIGHT, defaultGraphicHeight);
            Number graphicOffsetX = getNumber(jx, GRAPHIC_XOFFSET, defaultGraphicXOffset);
            Number graphicOffsetY = getNumber(jx, GRAPHIC_YOFFSET, defaultGraphicYOffset);
            // intValue truncates, so a width of 24.9 becomes 24.
            return symbolFactory.createMarker(externalGraphic, graphicWidth.intValue(), graphicHeight.intValue(), graphicOffsetX.intValue(), graphicOffsetY.intValue());
        }

        String style = getString(jx, MARK_STYLE, defaultMarkStyle);
        // The size defaults to twice the radius: pointRadius 6 gives size 12, while no radius
        // gives 10 and so 20; an explicit mark size overrides both.
        Number pointRadius = getNumber(jx, "pointRadius", defaultMarkSize);
        Number size = getNumber(jx, MARK_SIZE, pointRadius.doubleValue() * 2);
        Number rotation = getNumber(jx, MARK_ROTATION, defaultMarkRotation);

        // When a "mark" child exists, fill and stroke come from it through new contexts; otherwise
        // they reuse this context through the protected overloads.
        Object mark = jx.getValue(MARK);

        IFill fill = (mark == null ? parseFill(jx) : parseFill(mark));
        IStroke stroke = (mark == null ? parseStroke(jx) : parseStroke(mark));

        // Unrecognised or missing style names fall through to CIRCLE.
        IMark.Style _style = ("x".equalsIgnoreCase(style) ? IMark.Style.X
            : "triangle".equalsIgnoreCase(style) ? IMark.Style.TRIANGLE
            : "star".equalsIgnoreCase(style) ? IMark.Style.STAR
            : "cross".equalsIgnoreCase(style) ? IMark.Style.CROSS
            : "square".equalsIgnoreCase(style) ? IMark.Style.SQUARE
            : IMark.Style.CIRCLE);

        return symbolFactory.createMark(_style, stroke, fill, size.doubleValue(), rotation.doubleValue());
    }

    @Override
    public IPointSymbol parsePointSymbol(Object source) {
        JXPathContext jx = factory.newContext(null, source); {
            jx.setLenient(true);
        }

        // "symbol" is preferred over "style"; only when both are absent is the source itself
        // treated as the style description.
        Object symbol = jx.getValue(SYMBOL);
        if (symbol == null) symbol = jx.getValue("style");
        // Either branch builds a fresh context, so the context created here is used only for the
        // child lookup.
        IMark mark = (symbol != null ? parseMark(symbol) : parseMark(source));

        return symbolFactory.createPointSymbol(mark);
    }

    @Override
    public ILineSymbol parseLineSymbol(Object source) {
        JXPathContext jx = factory.newContext(null, source); {
            jx.setLenient(true);
        }

        Object symbol = jx.getValue(SYMBOL);
        if (symbol == null) symbol = jx.getValue("style");
        // Same child lookup as for points; only a stroke is needed for lines.
        IStroke stroke = (symbol != null ? parseStroke(symbol) : parseStroke(source));

        return symbolFactory.createLineSymbol(stroke);
    }

    @Override
    public IPolygonSymbol parsePolygonSymbol(Object source) {
        JXPathContext jx = factory.newContext(null, source); {
            jx.setLenient(true);
        }

        Object symbol = jx.getValue(SYMBOL);
        if (symbol == null) symbol = jx.getValue("style");
        IStroke stroke = (symbol != null ? parseStroke(symbol) : parseStroke(source));
        // Stroke and fill are read from the same object, so a polygon cannot take its stroke from
        // the child and its fill from the top level.
        IFill fill = (symbol != null ? parseFill(symbol) : parseFill(source));

        return symbolFactory.createPolygonSymbol(stroke, fill);
    }

    @Override
    public ITextSymbol parseTextSymbol(Object source) {
        JXPathContext jx = factory.newContext(null, source); {
            jx.setLenient(true);
        }

        Object symbol = jx.getValue(SYMBOL);
        if (symbol == null) symbol = jx.getValue("style");
        // Stays null when no child exists, so createTextSymbol then receives a null colour.
        Color color = null;
        if (symbol != null) {
            // The colour is only looked for when a "symbol" or "style" child exists. A font colour
            // at the top level is never read.
            JXPathContext symbolContext = factory.newContext(null, symbol); {
                symbolContext.setLenient(true);
                color = getColor(symbolContext, FONT_COLOR, defaultFontColor);
            }
        }
        
        // The font is read from the same object as the colour when a child exists.
        IFont font = (symbol != null ? parseFont(symbol) : parseFont(source));

        return symbolFactory.createTextSymbol(font, color);
    }


    /**
     * Returns the first alias whose value ColorFactory turns into a non-null Color; absent paths
     * read as null under the lenient contexts and are still passed to ColorFactory before moving
     * to the next alias.
     */
    private Color getColor(JXPathContext jx, String[] names, Color defaultColour) {
        for (String name : names) {
            Object value = jx.getValue(name);
            Color col = ColorFactory.getColor(value);
            if (col != null) return col;
        }
        return defaultColour;
    }
}
