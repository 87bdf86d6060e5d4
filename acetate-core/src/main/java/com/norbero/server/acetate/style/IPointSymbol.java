package com.norbero.server.acetate.style;

/**
 * How a point is drawn.
 */
public interface IPointSymbol {
}
