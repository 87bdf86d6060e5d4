package com.norbero.server.acetate.object;

/**
 * A rectangle on an acetate.
 */
public interface IRectangle extends IObject {
}
