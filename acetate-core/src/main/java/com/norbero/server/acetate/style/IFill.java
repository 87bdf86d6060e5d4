package com.norbero.server.acetate.style;

/**
 * How an area is filled: a colour and its opacity.
 */
public interface IFill {
}
