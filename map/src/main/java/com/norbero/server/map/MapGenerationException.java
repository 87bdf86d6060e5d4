package com.norbero.server.map;

/**
 * Thrown when a map engine cannot produce a map or its description.
 */
public class MapGenerationException extends Exception {

	private static final long serialVersionUID = 1L;

	public MapGenerationException(String message) {
		super(message);
	}

}
