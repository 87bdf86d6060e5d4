package com.norbero.server.map;

/**
 * A map engine registered as an OSGi service under this interface name.
 */
public interface IMapEngine {

	/**
	 * @return the identifier of this engine
	 */
	String getId();

	/**
	 * @return the description of the map this engine generates
	 * @throws MapGenerationException if the description could not be obtained
	 */
	IMapEngineDescription getMapEngineDescription() throws MapGenerationException;

}
