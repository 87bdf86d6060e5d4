package com.norbero.server.acetate.object;

/**
 * A circle on an acetate.
 */
public interface ICircle extends IObject {
}
