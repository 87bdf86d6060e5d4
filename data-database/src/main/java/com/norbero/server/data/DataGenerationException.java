package com.norbero.server.data;

/**
 * Thrown when data cannot be generated, counted or described.
 */
public class DataGenerationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DataGenerationException(String message)
	{
		super(message);
	}

	public DataGenerationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public DataGenerationException(Throwable cause)
	{
		super(cause);
	}
}
