package com.norbero.server.acetate.style;

/**
 * Reads symbols and their parts from a structure of maps and lists.
 */
public interface ISymbolParser {

	IStroke parseStroke(Object source);

	IFill parseFill(Object source);

	IFont parseFont(Object source);

	IMark parseMark(Object source);

	IPointSymbol parsePointSymbol(Object source);

	ILineSymbol parseLineSymbol(Object source);

	IPolygonSymbol parsePolygonSymbol(Object source);

	ITextSymbol parseTextSymbol(Object source);

}
