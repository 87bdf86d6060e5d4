/*
 * Minimal row cursor over generated results, mirroring JDBC ResultSet calls but reporting failures
 * as DataGenerationException.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.DataGenerationException;

public interface IResultSet
{
   boolean next() throws DataGenerationException;
   
   Object getObject(int columnIndex) throws DataGenerationException;
   
   boolean wasNull() throws DataGenerationException;
   
   void close() throws DataGenerationException;
}
