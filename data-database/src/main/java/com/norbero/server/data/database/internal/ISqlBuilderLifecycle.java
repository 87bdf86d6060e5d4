package com.norbero.server.data.database.internal;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Pair of callbacks given the JDBC Connection, named for before and after SQL.
 */
public interface ISqlBuilderLifecycle
{
   void preSql(final Connection connection) throws SQLException;
   
   void postSql(final Connection connection) throws SQLException;
}
