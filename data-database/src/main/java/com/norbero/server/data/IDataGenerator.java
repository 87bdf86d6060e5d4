/*
 * Three calls on one row source: count or generate rows for a given context, or describe their
 * attributes.
 */
package com.norbero.server.data;

import java.io.IOException;

/**
 * A source of rows.
 */
public interface IDataGenerator
{
	int count(IDataContext context) throws DataGenerationException, IOException;

	IDataResult generate(IDataContext context) throws DataGenerationException, IOException;

	IMetaData metadata(boolean includeKey) throws DataGenerationException, IOException;
}
