/*
 * Keeps two corners and a polygon symbol; the origin is derived as the midpoint of the corners,
 * accept reaches the visitor's IRectangle overload, and toString writes the four corner values in
 * one flat list.
 */
package com.norbero.server.acetate.core.internal.object;

import com.norbero.server.acetate.core.internal.style.FormattingObject;
import com.norbero.server.acetate.object.ICoordinate;
import com.norbero.server.acetate.object.IObjectVisitor;
import com.norbero.server.acetate.object.IRectangle;
import com.norbero.server.acetate.style.IPolygonSymbol;

import java.io.Serializable;

/**
 * A rectangle given by its bottom-left and top-right corners, with a polygon symbol.
 */
public class Rectangle extends BaseObject implements IRectangle, Serializable
{
    private static final long serialVersionUID = -6999488416394640957L;
    private final ICoordinate bottomLeft;
    private final ICoordinate topRight;
    private final IPolygonSymbol symbol;

    /**
     * Nothing checks that bottomLeft lies below and to the left of topRight; both are stored as
     * given.
     */
    public Rectangle(ICoordinate bottomLeft, ICoordinate topRight, IPolygonSymbol symbol)
    {
        this.bottomLeft = bottomLeft;
        this.topRight = topRight;
        this.symbol = symbol;
    }

    /**
     * The centre of the rectangle.
     */
    @Override
    public ICoordinate getOrigin()
    {
        // Builds a new Coordinate on each call: corners (0, 0) and (4, 2) give (2, 1), and
        // swapping the corners gives the same point.
        return new Coordinate((bottomLeft.getX() + topRight.getX()) / 2.0, (bottomLeft.getY() + topRight.getY()) / 2.0);
    }

    public Object accept(IObjectVisitor visitor, Object userData)
    {
        return visitor.visit(this, userData);
    }

    /**
     * Coordinates are [minx, miny, maxx, maxy].
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("{type: 'Rectangle', coordinates: [");
        // Values come out as bottomLeft x and y, then topRight x and y, so (0, 0) and (4, 2.5)
        // print as [0, 0, 4, 2.5].
        FormattingObject.format(sb, this.bottomLeft.getX());
        sb.append(", ");
        FormattingObject.format(sb, this.bottomLeft.getY());
        sb.append(", ");
        FormattingObject.format(sb, this.topRight.getX());
        sb.append(", ");
        FormattingObject.format(sb, this.topRight.getY());
        sb.append("], symbol: ").append(this.symbol);
        sb.append("}");
        return sb.toString();
    }
}
