/*
 * Gives the x and y of a position as doubles.
 */
package com.norbero.server.acetate.object;

/**
 * A position.
 */
public interface ICoordinate {

	double getX();

	double getY();

}
