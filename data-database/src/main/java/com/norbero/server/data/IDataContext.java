package com.norbero.server.data;

import java.util.Collection;

/**
 * What a caller asks of a data generator: attributes, filters, ids, sort, start row and row count.
 */
public interface IDataContext
{
	enum SortDirection
	{
		ASC,
		DESC
	}

	/** @return the attributes to return, or null for all */
	String[] getAttributes();

	String[] getFilterAttribute();

	String[] getFilterValue();

	/** @return the key values to restrict to, or null for no restriction */
	@SuppressWarnings("rawtypes")
	Collection getIds();

	int getRowCount();

	/** @return attribute names or 1-based positions to sort by */
	String[] getSortAttribute();

	SortDirection[] getSortDirection();

	int getStartRow();

	boolean includeKey();
}
