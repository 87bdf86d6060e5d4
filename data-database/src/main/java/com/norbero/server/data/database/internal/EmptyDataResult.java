package com.norbero.server.data.database.internal;

import com.norbero.server.data.IDataResult;
import com.norbero.server.data.IDataRow;
import com.norbero.server.data.IMetaData;

import java.io.Serializable;

/** Empty result set used when there is no data */
class EmptyDataResult implements IDataResult, Serializable
{
	/** serialVersionUID */
	private static final long serialVersionUID = 1158498287344066616L;
	
	private final IMetaData metadata;
	
	/** Create the empty data result */
	EmptyDataResult(final IMetaData metadata)
	{
		this.metadata = metadata;
	}

	/** @see com.norbero.server.data.IDataResult#hasNext() */
	public boolean hasNext()
	{
		return false;
	}

	/** @see com.norbero.server.data.IDataResult#next() */
	public IDataRow next()
	{
		// Always null, since hasNext() is always false; callers must check hasNext() first.
		return null;
	}

	/** @see java.util.Iterator#remove() */
	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	/** @see com.norbero.server.data.IDataResult#getMetaData() */
	public IMetaData getMetaData()
	{
		return this.metadata;
	}

	/** @see com.norbero.server.data.IDataResult#close() */
	public void close()
	{
	}
}
