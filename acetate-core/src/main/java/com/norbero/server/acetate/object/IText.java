package com.norbero.server.acetate.object;

/**
 * A text on an acetate.
 */
public interface IText extends IObject {
}
