/*
 * Maps each IObjectFactory call onto the matching concrete class of this package. It passes the
 * arguments straight to that class's constructor and returns a new instance on every call. The
 * factory has no fields, so calls never affect one another. ObjectParser builds every coordinate,
 * sequence, shape and collection through this interface.
 */
package com.norbero.server.acetate.core.internal.object;

import com.norbero.server.acetate.object.ICircle;
import com.norbero.server.acetate.object.ICoordinate;
import com.norbero.server.acetate.object.ICoordinates;
import com.norbero.server.acetate.object.ILineString;
import com.norbero.server.acetate.object.IObjectCollection;
import com.norbero.server.acetate.object.IObjectFactory;
import com.norbero.server.acetate.object.IPoint;
import com.norbero.server.acetate.object.IPolygon;
import com.norbero.server.acetate.object.IRectangle;
import com.norbero.server.acetate.object.IText;
import com.norbero.server.acetate.style.ILineSymbol;
import com.norbero.server.acetate.style.IPointSymbol;
import com.norbero.server.acetate.style.IPolygonSymbol;
import com.norbero.server.acetate.style.ITextSymbol;

public class ObjectFactory implements IObjectFactory
{
    public ObjectFactory()
    {
        // nothing to do.
    }

    @Override
    public ICoordinate createCoordinate(double x, double y)
    {
        return new Coordinate(x, y);
    }

    /**
     * Returns a bare Coordinates sequence with no symbol attached; createLine is the call that
     * pairs such a sequence with a symbol to make a drawable line.
     */
    @Override
    public ICoordinates createLineString(ICoordinate[] coordinates)
    {
        return new Coordinates(coordinates);
    }

    @Override
    public IPoint createPoint(ICoordinate point, IPointSymbol symbol)
    {
        return new Point(point, symbol);
    }

    @Override
    public ILineString createLine(ICoordinates points, ILineSymbol symbol)
    {
        return new LineString(points, symbol);
    }

    /**
     * holes may be null; the parser passes null when the array form of a polygon has only its
     * shell ring.
     */
    @Override
    public IPolygon createPolygon(ICoordinates shell, ICoordinates[] holes, IPolygonSymbol symbol)
    {
        return new Polygon(shell, holes, symbol);
    }

    @Override
    public ICircle createCircle(ICoordinate position, double radius, IPolygonSymbol symbol)
    {
        return new Circle(position, radius, symbol);
    }

    @Override
    public IRectangle createRectangle(ICoordinate bottomLeft, ICoordinate topRight, IPolygonSymbol symbol)
    {
        return new Rectangle(bottomLeft, topRight, symbol);
    }

    @Override
    public IText createText(String text, ICoordinate position, ITextSymbol symbol)
    {
        return new Text(text, position, symbol);
    }

    /**
     * Each call returns a new, separate collection, which the multi-geometry parsers then fill one
     * object at a time.
     */
    @Override
    public IObjectCollection createCollection()
    {
        return new ObjectCollection();
    }

}
