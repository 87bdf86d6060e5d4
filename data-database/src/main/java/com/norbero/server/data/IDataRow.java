package com.norbero.server.data;

/**
 * One generated row.
 */
public interface IDataRow
{
	/** @return the value of the 0-based attribute, or null */
	Object getContent(int index);
}
