package com.norbero.server.data;

import java.util.Iterator;

/**
 * Generated rows; close releases what the rows hold.
 */
public interface IDataResult extends Iterator<IDataRow>
{
	IMetaData getMetaData();

	void close();
}
