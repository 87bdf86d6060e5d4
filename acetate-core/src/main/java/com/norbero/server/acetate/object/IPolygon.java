package com.norbero.server.acetate.object;

/**
 * A polygon on an acetate.
 */
public interface IPolygon extends IObject {
}
