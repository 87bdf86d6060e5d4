/*
 * Contract for objects that produce SQL: processSql hands each generated statement, with its bound
 * parameter values and their SQL type codes, to the callback. getOutputColumns describes the
 * columns that statement returns.
 */
package com.norbero.server.data.database.internal;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collection;

interface ISqlBuilder
{
   Collection<Column> getOutputColumns();
   
   void processSql(final DatabaseMetaData databaseMetaData, 
                    final ISqlCallback callback)
   throws SQLException;
   
   public interface ISqlCallback
   {
      void process(ISqlResult sqlResult) throws SQLException;
   }
   
   public interface ISqlResult
   {
      String getSql();
      
      Collection<Object> getParameters();
      
      Collection<Integer> getTypes();
   }
}
