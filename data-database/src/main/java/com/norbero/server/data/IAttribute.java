package com.norbero.server.data;

/**
 * One attribute (column) of generated data.
 */
public interface IAttribute
{
	String getId();

	String getLabel();

	/** @return the java.sql.Types code */
	int getType();

	String getTypeName();
}
