/*
 * Represents a circle as a centre coordinate, a radius and a polygon symbol, built by
 * ObjectFactory.createCircle and by the parser's circle branch. The centre is also the origin,
 * visitors are dispatched through accept, and equality covers position, radius and symbol but not
 * the inherited label.
 */
package com.norbero.server.acetate.core.internal.object;

import com.norbero.server.acetate.core.internal.style.FormattingObject;
import com.norbero.server.acetate.object.ICircle;
import com.norbero.server.acetate.object.ICoordinate;
import com.norbero.server.acetate.object.IObjectVisitor;
import com.norbero.server.acetate.style.IPolygonSymbol;

import java.io.Serializable;

public class Circle extends BaseObject implements ICircle, Serializable
{
	private static final long serialVersionUID = 4540144696901493257L;
	private ICoordinate position;
    private double radius;
    private IPolygonSymbol symbol;

    /**
     * Leaves position and symbol null and radius 0.0 until the setters fill them.
     */
    protected Circle()
    {
        // nothing to do.....
    }

    public Circle(ICoordinate position, double radius, IPolygonSymbol symbol)
    {
        this.position = position;
        this.radius = radius;
        this.symbol = symbol;
    }

    /**
     * The origin is the stored centre itself, whereas LineString computes the middle of its
     * bounding box on each call.
     */
    @Override
    public ICoordinate getOrigin()
    {
        return this.position;
    }

    public IPolygonSymbol getSymbol()
    {
        return symbol;
    }

    public ICoordinate getPosition()
    {
        return position;
    }

    public double getRadius()
    {
        return radius;
    }

    public void setSymbol(IPolygonSymbol symbol)
    {
        this.symbol = symbol;
    }

    public void setPosition(ICoordinate position)
    {
        this.position = position;
    }

    public void setRadius(double radius)
    {
        this.radius = radius;
    }

    /**
     * Double dispatch: the compiler picks the visitor's overload for this static type, and the
     * visitor's return value is handed straight back.
     */
    public Object accept(IObjectVisitor visitor, Object userData)
    {
        return visitor.visit(this, userData);
    }

    /**
     * Uses the usual 31 multiplier over position, radius and symbol; the radius is folded from its
     * 64-bit pattern by XOR of the high and low halves, which keeps it consistent with equals.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((position == null) ? 0 : position.hashCode());
        long temp;
        temp = Double.doubleToLongBits(radius);
        result = prime * result + (int) (temp ^ (temp >>> 32));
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
        final Circle other = (Circle) obj;
        if (position == null)
        {
            if (other.position != null)
            {
                return false;
            }
        }
        else if (!position.equals(other.position))
        {
            return false;
        }
        // Compares bit patterns, so two NaN radii count as equal while 0.0 and -0.0 do not, just
        // as hashCode treats them.
        if (Double.doubleToLongBits(radius) != Double.doubleToLongBits(other.radius))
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
     * Renders a JSON-like string such as {type: 'Circle', coordinates: [x, y, r], symbol: ...},
     * with each number written by FormattingObject.format; position is dereferenced, so it has to
     * be non-null here.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("{type: 'Circle', coordinates: [");
        FormattingObject.format(sb, this.position.getX());
        sb.append(", ");
        FormattingObject.format(sb, this.position.getY());
        sb.append(", ");
        FormattingObject.format(sb, this.radius);
        sb.append("], symbol: ").append(this.symbol);
        sb.append("}");
        return sb.toString();
    }
}
