package com.norbero.server.acetate.style;

/**
 * The shape drawn at a point.
 */
public interface IMark {

	enum Style { CIRCLE, X, TRIANGLE, STAR, CROSS, SQUARE }

}
