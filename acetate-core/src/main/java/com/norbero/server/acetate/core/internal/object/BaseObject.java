/*
 * Holds the label text and label text symbol for the shape classes that extend it; the equals and
 * hashCode of Circle and LineString do not compare either field.
 */
package com.norbero.server.acetate.core.internal.object;

import com.norbero.server.acetate.object.IObject;
import com.norbero.server.acetate.style.ITextSymbol;

public abstract class BaseObject implements IObject
{

    private String label;
    private ITextSymbol labelSymbol;

    @Override
    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return this.label;
    }

    @Override
    public void setLabelSymbol(ITextSymbol labelSymbol)
    {
        this.labelSymbol = labelSymbol;
    }

    public ITextSymbol getLabelSymbol()
    {
        return this.labelSymbol;
    }
}
