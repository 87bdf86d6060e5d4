package com.norbero.server.acetate.object;

/**
 * A point on an acetate.
 */
public interface IPoint extends IObject {
}
