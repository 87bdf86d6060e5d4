package com.norbero.server.acetate.style;

/**
 * How an area is drawn: its outline and its fill.
 */
public interface IPolygonSymbol {

	IFill getFill();

	IStroke getStroke();

}
