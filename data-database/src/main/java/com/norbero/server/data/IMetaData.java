package com.norbero.server.data;

/**
 * The attributes of generated data.
 */
public interface IMetaData
{
	IAttribute getAttribute(int index);

	int getAttributeCount();
}
