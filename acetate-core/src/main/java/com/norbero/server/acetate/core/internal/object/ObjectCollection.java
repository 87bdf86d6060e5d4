/*
 * Gathers objects in a list, lets a visitor see the whole group, derives its origin from the
 * members' origins and prints the members as a nested list.
 */
package com.norbero.server.acetate.core.internal.object;

import com.norbero.server.acetate.object.ICoordinate;
import com.norbero.server.acetate.object.IObject;
import com.norbero.server.acetate.object.IObjectCollection;
import com.norbero.server.acetate.object.IObjectVisitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Objects drawn as one, in the order added.
 */
public class ObjectCollection extends BaseObject implements IObjectCollection, Serializable
{
    private static final long serialVersionUID = -1429017940322914409L;
    private final List<IObject> objects = new ArrayList<IObject>();

    @Override
    public void addObject(IObject object)
    {
        this.objects.add(object);
    }

    /**
     * The centre of the bounding box of the members' origins.
     */
    @Override
    public ICoordinate getOrigin()
    {
        // One origin per member, in the same order as the list.
        ICoordinate[] origins = new ICoordinate[this.objects.size()];
        for (int i = 0; i < origins.length; i++)
        {
            origins[i] = this.objects.get(i).getOrigin();
        }
        // The origins go into a LineString with no symbol, so the group reuses the line's own
        // origin rule.
        return new LineString(new Coordinates(origins), null).getOrigin();
    }

    public Object accept(IObjectVisitor visitor, Object userData)
    {
        // Dispatches to the IObjectCollection overload; the members are not visited here.
        return visitor.visit(this, userData);
    }

    @Override
    public String toString()
    {
        // The list prints its members in order through their own toString, as [a, b].
        return "{type: 'Collection', objects: " + this.objects + "}";
    }
}
