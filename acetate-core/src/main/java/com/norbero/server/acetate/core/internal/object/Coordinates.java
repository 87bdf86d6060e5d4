/*
 * Wraps an array of positions, gives its length and its elements by index, and compares, hashes
 * and prints it element by element; Polygon uses one as its shell.
 */
package com.norbero.server.acetate.core.internal.object;

import com.norbero.server.acetate.object.ICoordinate;
import com.norbero.server.acetate.object.ICoordinates;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An ordered sequence of positions; written as [[x, y], [x, y], ...].
 */
public class Coordinates implements ICoordinates, Serializable
{
    private static final long serialVersionUID = 8224587302431978751L;
    private final ICoordinate[] coordinates;

    public Coordinates(ICoordinate[] coordinates)
    {
        // The array is kept as passed, so later changes the caller makes to it show here.
        this.coordinates = coordinates;
    }

    public int getCoordinateCount()
    {
        return coordinates.length;
    }

    public ICoordinate getCoordinate(int index)
    {
        // An index outside 0 to count minus one throws ArrayIndexOutOfBoundsException.
        return coordinates[index];
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(coordinates);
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
        return Arrays.equals(coordinates, ((Coordinates) obj).coordinates);
    }

    @Override
    public String toString()
    {
        // Each element prints through its own toString, so two Coordinate elements give [[1, 2],
        // [3, 4]].
        return Arrays.toString(coordinates);
    }
}
