package com.norbero.server.acetate.style;

/**
 * How a line is drawn.
 */
public interface ILineSymbol {
}
