/*
 * Builds the coordinates, sequences, shapes, texts and collections of an acetate; positions from
 * createCoordinate feed the other methods, and each shape takes the kind of symbol that draws it.
 */
package com.norbero.server.acetate.object;

import com.norbero.server.acetate.style.ILineSymbol;
import com.norbero.server.acetate.style.IPointSymbol;
import com.norbero.server.acetate.style.IPolygonSymbol;
import com.norbero.server.acetate.style.ITextSymbol;

/**
 * Creates acetate objects.
 */
public interface IObjectFactory {

	ICoordinate createCoordinate(double x, double y);

	/**
	 * Returns an ICoordinates sequence, the kind createLine and createPolygon take, not a line
	 * object.
	 */
	ICoordinates createLineString(ICoordinate[] coordinates);

	IPoint createPoint(ICoordinate point, IPointSymbol symbol);

	ILineString createLine(ICoordinates points, ILineSymbol symbol);

	IPolygon createPolygon(ICoordinates shell, ICoordinates[] holes, IPolygonSymbol symbol);

	ICircle createCircle(ICoordinate position, double radius, IPolygonSymbol symbol);

	IRectangle createRectangle(ICoordinate bottomLeft, ICoordinate topRight, IPolygonSymbol symbol);

	IText createText(String text, ICoordinate position, ITextSymbol symbol);

	IObjectCollection createCollection();

}
