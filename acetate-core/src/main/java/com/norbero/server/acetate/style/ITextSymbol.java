package com.norbero.server.acetate.style;

/**
 * How a text is drawn.
 */
public interface ITextSymbol {
}
