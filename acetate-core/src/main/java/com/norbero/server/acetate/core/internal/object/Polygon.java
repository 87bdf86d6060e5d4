package com.norbero.server.acetate.core.internal.object;

import com.norbero.server.acetate.object.ICoordinate;
import com.norbero.server.acetate.object.ICoordinates;
import com.norbero.server.acetate.object.IObjectVisitor;
import com.norbero.server.acetate.object.IPolygon;
import com.norbero.server.acetate.style.IPolygonSymbol;

import java.io.Serializable;

/**
 * An area given by its shell ring and optional hole rings (null when none), with a polygon symbol.
 */
public class Polygon extends BaseObject implements IPolygon, Serializable
{
    private static final long serialVersionUID = 5406311786735150245L;
    private final ICoordinates shell;
    private final ICoordinates[] holes;
    private final IPolygonSymbol symbol;

    public Polygon(ICoordinates shell, ICoordinates[] holes, IPolygonSymbol symbol)
    {
        this.shell = shell;
        this.holes = holes;
        this.symbol = symbol;
    }

    /**
     * The centre of the shell's bounding box.
     */
    @Override
    public ICoordinate getOrigin()
    {
        return new LineString(this.shell, null).getOrigin();
    }

    public Object accept(IObjectVisitor visitor, Object userData)
    {
        return visitor.visit(this, userData);
    }

    /**
     * Coordinates are the rings, shell first: [[[x, y], ...], [[x, y], ...]].
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("{type: 'Polygon', coordinates: [");
        sb.append(this.shell);
        for (int i = 0; this.holes != null && i < this.holes.length; i++)
        {
            sb.append(", ").append(this.holes[i]);
        }
        sb.append("], symbol: ").append(this.symbol);
        sb.append("}");
        return sb.toString();
    }
}
