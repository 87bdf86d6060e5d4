package com.norbero.server.acetate.object;

/**
 * Reads acetate objects from a structure of maps and lists; a missing required field is an
 * IllegalArgumentException.
 */
public interface IObjectParser {

	IPoint parsePoint(Object source);

	IObjectCollection parseMultiPoint(Object source);

	ILineString parseLine(Object source);

	IObjectCollection parseMultiLine(Object source);

	IPolygon parsePolygon(Object source);

	IObjectCollection parseMultiPolygon(Object source);

	ICircle parseCircle(Object source);

	IRectangle parseRectangle(Object source);

	IText parseText(Object source);

}
