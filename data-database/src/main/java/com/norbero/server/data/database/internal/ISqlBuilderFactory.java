/*
 * Creates builders for metadata, count and generate queries, and accepts an array of SQL column
 * type codes.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.IDataContext;

interface ISqlBuilderFactory
{
   ISqlBuilder createMetadata();
   
   ISqlBuilder createCount(final IDataContext context);
   
   ISqlBuilder createGenerate(final IDataContext context);
   
   void setColumnTypes(final int[] columnTypes);
}
