package com.norbero.server.acetate.object;

/**
 * An ordered sequence of positions.
 */
public interface ICoordinates {

	int getCoordinateCount();

	ICoordinate getCoordinate(int index);

}
