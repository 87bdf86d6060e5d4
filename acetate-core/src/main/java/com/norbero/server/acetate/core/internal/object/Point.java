/*
 * Ties one position to a point symbol; the position also serves as the origin, and accept sends
 * the point to the visitor's IPoint overload.
 */
package com.norbero.server.acetate.core.internal.object;

import com.norbero.server.acetate.object.ICoordinate;
import com.norbero.server.acetate.object.IObjectVisitor;
import com.norbero.server.acetate.object.IPoint;
import com.norbero.server.acetate.style.IPointSymbol;

import java.io.Serializable;

/**
 * A point with a point symbol.
 */
public class Point extends BaseObject implements IPoint, Serializable
{
    private static final long serialVersionUID = -2188353452345861275L;
    private final ICoordinate position;
    private final IPointSymbol symbol;

    public Point(ICoordinate position, IPointSymbol symbol)
    {
        this.position = position;
        this.symbol = symbol;
    }

    @Override
    public ICoordinate getOrigin()
    {
        // Returns the stored coordinate itself, not a new one.
        return this.position;
    }

    public Object accept(IObjectVisitor visitor, Object userData)
    {
        return visitor.visit(this, userData);
    }

    @Override
    public String toString()
    {
        // Built from the parts' own toString, e.g. {type: 'Point', coordinates: [1, 2], symbol:
        // {mark: ...}}.
        return "{type: 'Point', coordinates: " + this.position + ", symbol: " + this.symbol + "}";
    }
}
