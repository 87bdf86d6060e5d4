package com.norbero.server.acetate.object;

/**
 * A line string on an acetate.
 */
public interface ILineString extends IObject {
}
