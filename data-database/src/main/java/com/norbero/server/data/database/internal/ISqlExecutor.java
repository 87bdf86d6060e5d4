/*
 * Runs a builder's SQL three ways: generate returns a row cursor, count an int, metadata an int
 * array.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.DataGenerationException;

interface ISqlExecutor
{
   IResultSet generate(final ISqlBuilder builder) 
   throws DataGenerationException;
   
   int count(final ISqlBuilder builder) 
   throws DataGenerationException;
   
   int[] metadata(final ISqlBuilder builder)
   throws DataGenerationException;
}
