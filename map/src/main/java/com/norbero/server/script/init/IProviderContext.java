package com.norbero.server.script.init;

/**
 * The context an {@link IInitProvider} populates with named beans.
 */
public interface IProviderContext {

	/**
	 * Adds a bean under a name.
	 * @param name the name of the bean
	 * @param bean the bean
	 */
	void add(String name, Object bean);

}
