/*
 * Represents a polyline as a coordinate sequence plus a line symbol, built by
 * ObjectFactory.createLine and by the parser's line branches. Its origin is not stored but
 * computed from the points on every request. Visitors dispatch through accept, and equality covers
 * points and symbol but not the inherited label.
 */
package com.norbero.server.acetate.core.internal.object;

import com.norbero.server.acetate.object.ICoordinate;
import com.norbero.server.acetate.object.ICoordinates;
import com.norbero.server.acetate.object.ILineString;
import com.norbero.server.acetate.object.IObjectVisitor;
import com.norbero.server.acetate.style.ILineSymbol;

import java.io.Serializable;

public class LineString extends BaseObject implements ILineString, Serializable
{
	private static final long serialVersionUID = 1267072505764899766L;
	private ICoordinates points;
    private ILineSymbol symbol;

    /**
     * Leaves points and symbol null until the setters fill them.
     */
    protected LineString()
    {
        // nothing to do.....
    }

    public LineString(ICoordinates lineString, ILineSymbol symbol)
    {
        this.points = lineString;
        this.symbol = symbol;
    }

    /**
     * Returns the centre of the points' bounding box. For (0,0), (4,2), (2,6) the box spans x 0..4
     * and y 0..6, giving (2,3). With no points the minima stay at Double.MAX_VALUE and the maxima
     * at -Double.MAX_VALUE; these sum to zero, so the origin is (0,0).
     */
    @Override
    public ICoordinate getOrigin()
    {
        double minx = Double.MAX_VALUE;
        double miny = Double.MAX_VALUE;
        // The maxima start at -MAX_VALUE rather than Double.MIN_VALUE because MIN_VALUE is the
        // smallest positive double, and starting there would ignore entirely negative coordinates.
        double maxx = -Double.MAX_VALUE;
        double maxy = -Double.MAX_VALUE;
        for (int i = 0; i < this.points.getCoordinateCount(); i++)
        {
            ICoordinate point = this.points.getCoordinate(i);
            double x = point.getX();
            double y = point.getY();

            minx = Math.min(minx, x);
            miny = Math.min(miny, y);
            maxx = Math.max(maxx, x);
            maxy = Math.max(maxy, y);
        }

        return new Coordinate(((maxx + minx) / 2.0), ((maxy + miny) / 2.0));
    }

    public ICoordinates getPoints()
    {
        return points;
    }

    public void setPoints(ICoordinates lineString)
    {
        this.points = lineString;
    }

    public ILineSymbol getSymbol()
    {
        return symbol;
    }

    public void setSymbol(ILineSymbol symbol)
    {
        this.symbol = symbol;
    }

    public Object accept(IObjectVisitor visitor, Object userData)
    {
        return visitor.visit(this, userData);
    }

    /**
     * Hashes only points and symbol, the same two fields that equals compares.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((points == null) ? 0 : points.hashCode());
        result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final LineString other = (LineString) obj;
        if (points == null)
        {
            if (other.points != null)
            {
                return false;
            }
        }
        else if (!points.equals(other.points))
        {
            return false;
        }
        if (symbol == null)
        {
            if (other.symbol != null)
            {
                return false;
            }
        }
        else if (!symbol.equals(other.symbol))
        {
            return false;
        }
        return true;
    }

    /**
     * The output embeds whatever the points and symbol objects produce from their own toString.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("{type: 'LineString', coordinates: ");
        sb.append(this.points).append(", symbol: ").append(this.symbol);
        sb.append("}");
        return sb.toString();

    }
}
