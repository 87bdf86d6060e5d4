package com.norbero.server.acetate.style;

/**
 * The font of a text.
 */
public interface IFont {

	enum Style { NORMAL, ITALIC, OBLIQUE }

	enum Weight { NORMAL, BOLD }

}
