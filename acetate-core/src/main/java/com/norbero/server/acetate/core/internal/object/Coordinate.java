/*
 * Holds a fixed x and y as doubles and gives them back through ICoordinate; it compares, hashes
 * and prints by those two values, and Rectangle builds its origin as one of these.
 */
package com.norbero.server.acetate.core.internal.object;

import com.norbero.server.acetate.core.internal.style.FormattingObject;
import com.norbero.server.acetate.object.ICoordinate;

import java.io.Serializable;

/**
 * A position; written as [x, y].
 */
public class Coordinate implements ICoordinate, Serializable
{
    private static final long serialVersionUID = -3086254733478316164L;
    private final double x;
    private final double y;

    public Coordinate(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    @Override
    public int hashCode()
    {
        // Double.hashCode works on the same bits that equals compares, so equal coordinates always
        // hash alike.
        return 31 * Double.hashCode(x) + Double.hashCode(y);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        final Coordinate other = (Coordinate) obj;
        // Comparing bits rather than using == makes NaN equal to NaN and keeps 0.0 apart from
        // -0.0.
        return Double.doubleToLongBits(x) == Double.doubleToLongBits(other.x)
            && Double.doubleToLongBits(y) == Double.doubleToLongBits(other.y);
    }

    @Override
    public String toString()
    {
        // Whole numbers drop the decimal, so (2.0, 0.5) prints as [2, 0.5].
        StringBuilder sb = new StringBuilder("[");
        FormattingObject.format(sb, this.x);
        sb.append(", ");
        FormattingObject.format(sb, this.y);
        return sb.append("]").toString();
    }
}
