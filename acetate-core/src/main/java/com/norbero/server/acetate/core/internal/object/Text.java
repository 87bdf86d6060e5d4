/*
 * Places a string at a position with a text symbol; the position serves as the origin, accept
 * reaches the visitor's IText overload, and toString prints all three.
 */
package com.norbero.server.acetate.core.internal.object;

import com.norbero.server.acetate.object.ICoordinate;
import com.norbero.server.acetate.object.IObjectVisitor;
import com.norbero.server.acetate.object.IText;
import com.norbero.server.acetate.style.ITextSymbol;

import java.io.Serializable;

/**
 * A text at a position with a text symbol.
 */
public class Text extends BaseObject implements IText, Serializable
{
    private static final long serialVersionUID = 3950545018040734331L;
    private final String text;
    private final ICoordinate position;
    private final ITextSymbol symbol;

    public Text(String text, ICoordinate position, ITextSymbol symbol)
    {
        this.text = text;
        this.position = position;
        this.symbol = symbol;
    }

    @Override
    public ICoordinate getOrigin()
    {
        // Returns the stored coordinate itself.
        return this.position;
    }

    public Object accept(IObjectVisitor visitor, Object userData)
    {
        return visitor.visit(this, userData);
    }

    @Override
    public String toString()
    {
        // The string goes between single quotes as it is, so "Hi" at (1, 2) prints as {type:
        // 'Text', text: 'Hi', coordinates: [1, 2], symbol: ...}.
        return "{type: 'Text', text: '" + this.text + "', coordinates: " + this.position + ", symbol: " + this.symbol + "}";
    }
}
