package com.norbero.server.script.init;

/**
 * Thrown when an {@link IInitProvider} cannot populate its context.
 */
public class ProvisioningException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProvisioningException(String message, Throwable cause) {
		super(message, cause);
	}

}
