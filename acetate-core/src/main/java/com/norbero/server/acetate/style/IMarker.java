package com.norbero.server.acetate.style;

/**
 * A mark drawn from an external graphic.
 */
public interface IMarker extends IMark {
}
