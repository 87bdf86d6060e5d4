package com.norbero.server.acetate.object;

import com.norbero.server.acetate.style.ITextSymbol;

/**
 * Something drawn on an acetate, with an optional label.
 */
public interface IObject {

	ICoordinate getOrigin();

	void setLabel(String label);

	String getLabel();

	void setLabelSymbol(ITextSymbol labelSymbol);

	ITextSymbol getLabelSymbol();

}
