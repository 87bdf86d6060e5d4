/*
 * Turns loosely structured source objects into drawable objects, reading them with Commons JXPath,
 * so any graph JXPath can navigate (maps, beans, lists) serves as input. Each parse method opens a
 * lenient context on its source. It then reads geometry either from a positional coordinates array
 * or from named fields, and builds the coordinates and shapes through the IObjectFactory. The
 * symbol is read from the same source through the ISymbolParser. Where the code checks for a
 * required value and finds it absent, it throws IllegalArgumentException. The multi-geometry
 * methods return collections whose members share one symbol parsed once from the outer source.
 */
package com.norbero.server.acetate.core.internal.object;

import com.norbero.server.acetate.core.internal.BaseParser;
import com.norbero.server.acetate.object.ICircle;
import com.norbero.server.acetate.object.ICoordinate;
import com.norbero.server.acetate.object.ICoordinates;
import com.norbero.server.acetate.object.ILineString;
import com.norbero.server.acetate.object.IObjectCollection;
import com.norbero.server.acetate.object.IObjectFactory;
import com.norbero.server.acetate.object.IObjectParser;
import com.norbero.server.acetate.object.IPoint;
import com.norbero.server.acetate.object.IPolygon;
import com.norbero.server.acetate.object.IRectangle;
import com.norbero.server.acetate.object.IText;
import com.norbero.server.acetate.style.ILineSymbol;
import com.norbero.server.acetate.style.IPointSymbol;
import com.norbero.server.acetate.style.IPolygonSymbol;
import com.norbero.server.acetate.style.ISymbolParser;
import com.norbero.server.acetate.style.ITextSymbol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathContextFactory;
import org.apache.commons.jxpath.Pointer;

public class ObjectParser extends BaseParser implements IObjectParser
{
    /**
     * Builds every coordinate, sequence, shape and collection this parser returns, so the concrete
     * types depend on the factory supplied.
     */
    private final IObjectFactory objectFactory;
    /**
     * Reads each shape's symbol from the same source object its geometry came from.
     */
    private final ISymbolParser symbolParser;
    /**
     * Created once in the constructor and reused for every context this parser opens.
     */
    private final JXPathContextFactory factory;
    private static final String X = "x";
    private static final String Y = "y";
    private static final String POINTS = "points";
    private static final String COORDINATES = "coordinates";
    private static final String SHELL = "shell";
    private static final String HOLES = "holes";
    private static final String MINX = "minx";
    private static final String MINY = "miny";
    private static final String MAXX = "maxx";
    private static final String MAXY = "maxy";
    private static final String TEXT = "text";
    private static final String POSITION = "position";
    /**
     * Alternative key spellings; these arrays are handed to the BaseParser lookups in place of a
     * single name.
     */
    private static final String[] BOTTOMLEFT = { "bottom-left", "bottomleft" };
    private static final String[] TOPRIGHT = { "top-right", "topright" };
    private static final String[] RADIUS = { "radius", "r" };

    public ObjectParser(IObjectFactory objectFactory, ISymbolParser symbolParser)
    {
        this.objectFactory = objectFactory;
        this.symbolParser = symbolParser;
        this.factory = JXPathContextFactory.newInstance();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbero.server.acetate.object.IObjectParser#parseCircle(java.lang.Object
     * )
     */
    @Override
    public ICircle parseCircle(Object source)
    {
        JXPathContext jx = this.factory.newContext(null, source);
        // Lenient mode makes JXPath return null for a path that does not exist instead of
        // throwing, which is what lets the null checks throughout this class detect missing
        // fields.
        jx.setLenient(true);
        ICoordinate position;
        Number radius;

        // A coordinates value takes precedence; position, x/y and radius are read as named fields
        // only when it is absent.
        Object coordinates = jx.getValue(COORDINATES);
        if (coordinates != null) {
            JXPathContext coordinatesContext = this.factory.newContext(jx, coordinates);
            // JXPath indexes are one-based, so [10, 20, 5] gives centre (10,20) and radius 5.
            Number x = (Number) coordinatesContext.getValue(".[1]", Number.class);
            Number y = (Number) coordinatesContext.getValue(".[2]", Number.class);
            radius = (Number) coordinatesContext.getValue(".[3]", Number.class);
            // A short array leaves x or y null and fails here with NullPointerException, not
            // IllegalArgumentException; a missing radius gets the named form's message.
            position = this.objectFactory.createCoordinate(x.doubleValue(), y.doubleValue());
            if (radius == null)
            {
                throw new IllegalArgumentException("Radius is missing from circle");
            }
        }
        else {
            // Named form: the centre comes from x and y, or from a nested position object, on the
            // source itself; the radius may be keyed radius or r.
            position = parseCoordinate(jx);
            radius = this.getNumber(jx, RADIUS, null);
            if (radius == null)
            {
                throw new IllegalArgumentException("Radius is missing from circle");
            }
        }
        // The symbol is parsed from the whole source, whichever geometry form was used.
        IPolygonSymbol symbol = this.symbolParser.parsePolygonSymbol(source);
        return this.objectFactory.createCircle(position, radius.doubleValue(), symbol);
    }

    /**
     * Reads an array of [x, y] pairs such as [[0,0],[5,5]]; parseLineString is the counterpart for
     * objects carrying x and y keys.
     */
    protected ICoordinates parseCoordinates(Object source)
    {
        JXPathContext jx = this.factory.newContext(null, source);
        jx.setLenient(true);
        return parseCoordinates(jx);
    }

    protected ICoordinates parseCoordinates(JXPathContext jx)
    {
        // Walks the elements under the context's root, so the context must sit on the array of
        // positions itself.
        Iterator<Pointer> iter = jx.iteratePointers("/");
        // Starting from NaN means the first position can never match, since NaN equals nothing, so
        // it is always kept.
        double lastx = Double.NaN;
        double lasty = Double.NaN;
        List<ICoordinate> coords = new ArrayList<ICoordinate>();

        while (iter.hasNext())
        {
            Pointer point = iter.next();
            JXPathContext pointContext = jx.getRelativeContext(point);
            Number x = (Number) pointContext.getValue(".[1]", Number.class);
            Number y = (Number) pointContext.getValue(".[2]", Number.class);
            if (x == null || y == null)
            {
                throw new IllegalArgumentException("Linestring position missing X or Y");
            }
            double px = x.doubleValue();
            double py = y.doubleValue();
            // Drops a position only when it repeats the one just kept: [1,1],[1,1],[2,2],[1,1]
            // yields (1,1),(2,2),(1,1), so a closed ring keeps its closing point.
            if (px == lastx && py == lasty)
            {
                continue;
            }
            lastx = px;
            lasty = py;
            coords.add(this.objectFactory.createCoordinate(px, py));
        }
        ICoordinate[] coordinates = coords.toArray(new Coordinate[coords.size()]);
        return this.objectFactory.createLineString(coordinates);
    }

    /**
     * Public entry for a single coordinate; wraps the source in a fresh lenient context.
     */
    public ICoordinate parseCoordinate(Object source)
    {
        JXPathContext jx = this.factory.newContext(null, source);
        jx.setLenient(true);
        return parseCoordinate(jx);
    }

    /**
     * Accepts x and y on the object, or a nested position object parsed recursively by the same
     * rules, so {position: {x: 1, y: 2}} yields (1,2).
     */
    protected ICoordinate parseCoordinate(JXPathContext jx)
    {
        Object position = jx.getValue(POSITION);
        if (position == null)
        {
            Number x = this.getNumber(jx, X, null);
            Number y = this.getNumber(jx, Y, null);
            if (x == null || y == null)
            {

                throw new IllegalArgumentException("X or Y is missing from coordinate");
            }
            return this.objectFactory.createCoordinate(x.doubleValue(), y.doubleValue());
        }
        else
        {
            return parseCoordinate(position);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbero.server.acetate.object.IObjectParser#parseLine(java.lang.Object)
     */
    @Override
    public ILineString parseLine(Object source)
    {
        JXPathContext jx = this.factory.newContext(null, source);
        jx.setLenient(true);
        ICoordinates line;

        // points, holding {x, y} objects, is preferred over coordinates, holding [x, y] pairs;
        // when both exist, coordinates is ignored.
        Object points = jx.getValue(POINTS);
        if (points != null)
        {
            line = parseLineString(points);
        }
        else
        {
            Object coordinates = jx.getValue(COORDINATES);
            if (coordinates == null)
            {
                throw new IllegalArgumentException("Points missing from line");
            }
            line = parseCoordinates(coordinates);

        }
        ILineSymbol symbol = this.symbolParser.parseLineSymbol(source);
        return this.objectFactory.createLine(line, symbol);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbero.server.acetate.object.IObjectParser#parseMultiLine(java.lang.Object)
     */
    @Override
    public IObjectCollection parseMultiLine(Object source)
    {
        // Expects coordinates to be an array of lines, each an array of [x, y] pairs, and returns
        // one line object per entry.
        JXPathContext jx = this.factory.newContext(null, source);
        jx.setLenient(true);
        // Parsed once before the loop, so every line in the collection receives the same symbol
        // reference.
        ILineSymbol symbol = this.symbolParser.parseLineSymbol(source);
        IObjectCollection collection = this.objectFactory.createCollection();

        Object lines = jx.getValue(COORDINATES);
        if (lines != null)
        {
            JXPathContext linesContext = this.factory.newContext(jx, lines);
            Iterator<Pointer> linesIterator = linesContext.iteratePointers("/");
            while (linesIterator.hasNext()) {
                Pointer linesPointer = linesIterator.next();
                // Each line gets a context rooted at its own array node, with the lines context as
                // parent, so parseCoordinates walks only that line's pairs.
                JXPathContext lineContext = this.factory.newContext(linesContext, linesPointer.getNode());
                ICoordinates line = parseCoordinates(lineContext);
                ILineString lineString = this.objectFactory.createLine(line, symbol);
                collection.addObject(lineString);
            }
        }
        else
        {
            // Unlike parseMultiPoint and parseMultiPolygon, a missing coordinates value throws
            // here, while an empty array still yields an empty collection.
            throw new IllegalArgumentException("Points missing from line");
        }
        return collection;
    }

    /**
     * Public entry for a sequence of {x, y} objects such as [{x: 0, y: 0}, {x: 5, y: 5}].
     */
    public ICoordinates parseLineString(Object source)
    {
        JXPathContext jx = this.factory.newContext(null, source);
        jx.setLenient(true);
        return parseLineString(jx);
    }

    protected ICoordinates parseLineString(JXPathContext jx)
    {
        Iterator<Pointer> iter = jx.iteratePointers("/");
        double lastx = Double.NaN;
        double lasty = Double.NaN;
        List<ICoordinate> coords = new ArrayList<ICoordinate>();

        while (iter.hasNext())
        {
            Pointer point = iter.next();
            JXPathContext pointContext = jx.getRelativeContext(point);
            // Values are looked up by the x and y keys through BaseParser.getNumber instead of by
            // position; otherwise the loop, including the dropping of repeated positions, matches
            // parseCoordinates.
            Number x = this.getNumber(pointContext, X, null);
            Number y = this.getNumber(pointContext, Y, null);
            if (x == null || y == null)
            {
                throw new IllegalArgumentException("Linestring position missing X or Y");
            }
            double px = x.doubleValue();
            double py = y.doubleValue();
            if (px == lastx && py == lasty)
            {
                continue;
            }
            lastx = px;
            lasty = py;
            coords.add(this.objectFactory.createCoordinate(px, py));
        }
        ICoordinate[] coordinates = coords.toArray(new Coordinate[coords.size()]);
        return this.objectFactory.createLineString(coordinates);
    }

    @Override
    public IPoint parsePoint(Object source)
    {
        // Array form is [x, y]; otherwise parseCoordinate reads x/y or a nested position from the
        // source and throws when either value is missing.
        JXPathContext jx = this.factory.newContext(null, source);
        jx.setLenient(true);
        ICoordinate point;

        Object coordinates = jx.getValue(COORDINATES);
        if (coordinates != null) {
            JXPathContext coordinatesContext = this.factory.newContext(jx, coordinates);
            Number x = (Number) coordinatesContext.getValue(".[1]", Number.class);
            Number y = (Number) coordinatesContext.getValue(".[2]", Number.class);
            point = this.objectFactory.createCoordinate(x.doubleValue(), y.doubleValue());
        }
        else {
            point = parseCoordinate(source);
        }
        IPointSymbol symbol = this.symbolParser.parsePointSymbol(source);
        return this.objectFactory.createPoint(point, symbol);

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbero.server.acetate.object.IObjectParser#parseMultiPoint(java.lang.Object)
     */
    @Override
    public IObjectCollection parseMultiPoint(Object source)
    {
        // Each [x, y] pair under coordinates becomes one point, and all the points share the
        // symbol parsed here.
        JXPathContext jx = this.factory.newContext(null, source);
        jx.setLenient(true);
        IPointSymbol symbol = this.symbolParser.parsePointSymbol(source);
        IObjectCollection collection = this.objectFactory.createCollection();

        Object points = jx.getValue(COORDINATES);
        // Without coordinates the collection comes back empty instead of throwing.
        if (points != null)
        {
            JXPathContext pointsContext = this.factory.newContext(jx, points);
            Iterator<Pointer> pointsIterator = pointsContext.iteratePointers("/");
            while (pointsIterator.hasNext()) {
                Pointer pointsPointer = pointsIterator.next();
                JXPathContext pointContext = pointsContext.getRelativeContext(pointsPointer);
                Number x = (Number) pointContext.getValue(".[1]", Number.class);
                Number y = (Number) pointContext.getValue(".[2]", Number.class);
                ICoordinate point = this.objectFactory.createCoordinate(x.doubleValue(), y.doubleValue());
                IPoint p = this.objectFactory.createPoint(point, symbol);
                collection.addObject(p);
            }
        }
        return collection;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbero.server.acetate.object.IObjectParser#parsePolygon(java.lang.
     * Object)
     */
    @Override
    public IPolygon parsePolygon(Object source)
    {
        // shell and holes start null; in the array form, holes stays null when there is only one
        // ring.
        JXPathContext jx = this.factory.newContext(null, source);
        jx.setLenient(true);
        ICoordinates shell = null;
        ICoordinates[] holes = null;

        Object coordinates = jx.getValue(COORDINATES);
        if (coordinates != null) {
            JXPathContext coordinatesContext = this.factory.newContext(jx, coordinates);
            Iterator<Pointer> iter = coordinatesContext.iteratePointers("/");
            List<ICoordinates> lines = new ArrayList<ICoordinates>();
            while (iter.hasNext())
            {
                Pointer point = iter.next();
                JXPathContext pointContext = this.factory.newContext(coordinatesContext, point.getNode());
                // The first ring becomes the shell and each later ring a hole, so [[A],[B],[C]]
                // gives shell A and holes [B, C]; an empty coordinates array leaves shell null.
                if (shell == null)
                {
                    shell = parseCoordinates(pointContext);
                }
                else
                {
                    lines.add(parseCoordinates(pointContext));
                }
            }
            if (lines.size() > 0)
            {
                holes = lines.toArray(new ICoordinates[lines.size()]);
            }
        }
        else {
            // Named form: shell is tried first and points second, and both hold {x, y} objects
            // read by parseLineString.
            Object points = jx.getValue(SHELL);
            if (points == null)
            {
                points = jx.getValue(POINTS);
                if (points == null)
                {
                    throw new IllegalArgumentException("Points missing from polygon");
                }
            }
            shell = parseLineString(points);
            Object holesValue = jx.getValue(HOLES);
            // In this form, holes becomes an array whenever a holes value exists, so an empty
            // holes list gives a zero-length array rather than null.
            if (holesValue != null)
            {
                // Each hole is a list of {x, y} objects, reached through a context with no parent.
                JXPathContext holesContext = this.factory.newContext(null, holesValue);
                List<ICoordinates> lines = new ArrayList<ICoordinates>();
                Iterator<Pointer> iter = holesContext.iteratePointers("/");
                while (iter.hasNext())
                {
                    Pointer point = iter.next();
                    ICoordinates hole = parseLineString(this.factory.newContext(holesContext, point.getNode()));
                    lines.add(hole);
                }
                holes = lines.toArray(new ICoordinates[lines.size()]);
            }
        }
        IPolygonSymbol symbol = this.symbolParser.parsePolygonSymbol(source);
        return this.objectFactory.createPolygon(shell, holes, symbol);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbero.server.acetate.object.IObjectParser#parseMultiPolygon(java.lang.
     * Object)
     */
    @Override
    public IObjectCollection parseMultiPolygon(Object source)
    {
        // Expects coordinates to be an array of polygons, each an array of rings of [x, y] pairs;
        // each polygon is split into shell and holes as in the array form of parsePolygon.
        JXPathContext jx = this.factory.newContext(null, source);
        jx.setLenient(true);
        IPolygonSymbol symbol = this.symbolParser.parsePolygonSymbol(source);
        IObjectCollection collection = this.objectFactory.createCollection();

        Object polygons = jx.getValue(COORDINATES);
        // Missing coordinates gives an empty collection.
        if (polygons != null) {
            JXPathContext polygonsContext = this.factory.newContext(jx, polygons);
            // iterate yields element values rather than pointers, so each polygon and each ring
            // gets a fresh parentless context over its value.
            Iterator<?> polygonIterator = polygonsContext.iterate("/");
            while (polygonIterator.hasNext()) {
                // Reset for each polygon so rings never carry over from the previous one.
                ICoordinates shell = null;
                ICoordinates[] holes = null;

                Object polygonValue = polygonIterator.next();
                JXPathContext polygonContext = this.factory.newContext(null, polygonValue);
                Iterator<?> coordinatesIterator = polygonContext.iterate("/");
                List<ICoordinates> lines = new ArrayList<ICoordinates>();
                while (coordinatesIterator.hasNext())
                {
                    Object coordinatesValue = coordinatesIterator.next();
                    JXPathContext coordinatesContext = this.factory.newContext(null, coordinatesValue);
                    if (shell == null)
                    {
                        shell = parseCoordinates(coordinatesContext);
                    }
                    else
                    {
                        lines.add(parseCoordinates(coordinatesContext));
                    }
                }
                if (lines.size() > 0)
                {
                    holes = lines.toArray(new ICoordinates[lines.size()]);
                }
                IPolygon polygon = this.objectFactory.createPolygon(shell, holes, symbol);
                collection.addObject(polygon);
            }
        }
        return collection;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbero.server.acetate.object.IObjectParser#parseRectangle(java.lang
     * .Object)
     */
    @Override
    public IRectangle parseRectangle(Object source)
    {
        JXPathContext jx = this.factory.newContext(null, source);
        jx.setLenient(true);
        ICoordinate bottomLeft;
        ICoordinate topRight;

        // Three forms are tried in order: coordinates as [minx, miny, maxx, maxy], where [0, 0,
        // 10, 5] gives corners (0,0) and (10,5); then a bottom-left/top-right pair of coordinate
        // objects; then separate minx, miny, maxx and maxy fields.
        Object coordinates = jx.getValue(COORDINATES);
        if (coordinates != null) {
            JXPathContext coordinatesContext = this.factory.newContext(jx, coordinates);
            Number minx = (Number) coordinatesContext.getValue(".[1]", Number.class);
            Number miny = (Number) coordinatesContext.getValue(".[2]", Number.class);
            Number maxx = (Number) coordinatesContext.getValue(".[3]", Number.class);
            Number maxy = (Number) coordinatesContext.getValue(".[4]", Number.class);
            bottomLeft = this.objectFactory.createCoordinate(minx.doubleValue(), miny.doubleValue());
            topRight = this.objectFactory.createCoordinate(maxx.doubleValue(), maxy.doubleValue());
        }
        else {
            // Both hyphenated and unhyphenated keys are passed; each corner is then parsed by
            // parseCoordinate, so it may use x/y or a nested position.
            Object bottomLeftValue = this.get(jx, BOTTOMLEFT);
            if (bottomLeftValue != null)
            {
                Object topRightValue = this.get(jx, TOPRIGHT);
                // A bottom-left without a top-right is rejected rather than falling through to the
                // minx-style fields.
                if (topRightValue == null)
                {
                    throw new IllegalArgumentException("Rectangle missing top right");
                }
                bottomLeft = this.parseCoordinate(bottomLeftValue);
                topRight = this.parseCoordinate(topRightValue);
            }
            else
            {
                Number minx = this.getNumber(jx, MINX, null);
                Number maxx = this.getNumber(jx, MAXX, null);
                Number miny = this.getNumber(jx, MINY, null);
                Number maxy = this.getNumber(jx, MAXY, null);
                // All four bounds are required; the corners are built exactly as given, with no
                // reordering of minimum and maximum.
                if (minx == null || miny == null || maxx == null || maxy == null)
                {
                    throw new IllegalArgumentException("Rectangle is missing minx, miny, maxx or maxy");
                }
                bottomLeft = this.objectFactory.createCoordinate(minx.doubleValue(), miny.doubleValue());
                topRight = this.objectFactory.createCoordinate(maxx.doubleValue(), maxy.doubleValue());
            }
        }
        IPolygonSymbol symbol = this.symbolParser.parsePolygonSymbol(source);
        return this.objectFactory.createRectangle(bottomLeft, topRight, symbol);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbero.server.acetate.object.IObjectParser#parseText(java.lang.Object)
     */
    @Override
    public IText parseText(Object source)
    {
        JXPathContext jx = this.factory.newContext(null, source);
        jx.setLenient(true);

        // The text is checked before the position, so a source missing both reports the missing
        // text.
        String text = this.getString(jx, TEXT, null);
        if (text == null)
        {
            throw new IllegalArgumentException("Text is missing text");
        }

        ICoordinate position;
        Object coordinates = jx.getValue(COORDINATES);
        // Position comes from a [x, y] coordinates array or, failing that, from x/y or a nested
        // position on the source.
        if (coordinates != null) {
            JXPathContext coordinatesContext = this.factory.newContext(jx, coordinates);
            Number x = (Number) coordinatesContext.getValue(".[1]", Number.class);
            Number y = (Number) coordinatesContext.getValue(".[2]", Number.class);
            position = this.objectFactory.createCoordinate(x.doubleValue(), y.doubleValue());
        }
        else {
            position = this.parseCoordinate(source);
        }

        ITextSymbol symbol = this.symbolParser.parseTextSymbol(source);
        return this.objectFactory.createText(text, position, symbol);

    }
}
