package com.norbero.server.script.init;

/**
 * A service that adds beans to the context of the server's scripts when they start.
 */
public interface IInitProvider {

	/**
	 * Adds this provider's beans to the given context.
	 * @param context the context receiving the beans
	 * @throws ProvisioningException if the beans could not be provided
	 */
	void populate(IProviderContext context) throws ProvisioningException;

}
