package com.norbero.server.datasource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A database registered as a service with the property id.
 */
public interface IDataSource
{
	Connection getConnection() throws SQLException;

	/** Drops a connection that failed, so it is not handed out again. */
	void invalidateConnection(Connection connection);
}
