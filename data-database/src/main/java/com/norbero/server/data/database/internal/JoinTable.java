package com.norbero.server.data.database.internal;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A join table used to join callback and data tables.
 */
public class JoinTable {

	/**
	 * Internal logger for joins.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(JoinTable.class);
	
	/**
	 * The name of the join table.
	 */
	private final String tablename;

	/**
	 * Name of the callback column.
	 */
	private final String usercolumn;
	
	/**
	 * Name of the key column.
	 */
	private final String keycolumn;

	private final String insertSql;
	
	private final String deleteSql;
		
	/**
	 * Constructor
	 * @param tablename the name of the table.
	 * @param usercolumn the name of the callbackcolumn.
	 * @param keycolumn the name of the key column.
	 */
	public JoinTable(String tablename, String usercolumn, String keycolumn) {
		this.tablename = tablename;
		this.usercolumn = usercolumn;
		this.keycolumn = keycolumn;
		
		this.insertSql = String.format("INSERT INTO %s(%s, %s) VALUES(?, ?)", tablename, usercolumn, keycolumn);
		this.deleteSql = String.format("DELETE FROM %s WHERE %s = ?", tablename, usercolumn);

	}
	
	/**
	 * Returns the from statement for this join table.
	 * 
	 * @return the froms.
	 */
	public Collection<String> getFroms() {
		
		Collection<String> froms = new ArrayList<String>(1);
		froms.add(this.tablename);
		return froms;
	}
	
	/**
	 * Returns a list of where clauses to connect two tables.
	 * 
	 * @param table the table used
	 * @param key the key used
	 * @param callback the callback used.
	 * @return the list of join statements.
	 */
	public Collection<String> getWheres(String table, String key, String callback, ParameterCollector parameterCollector) {

		Collection<String> wheres = new ArrayList<String>();
		
		// join the keys
		StringBuilder clause = new StringBuilder();
		BaseSqlBuilder.column(clause, table, key);
		clause.append("=");
		BaseSqlBuilder.column(clause, this.tablename, this.keycolumn);
		wheres.add(clause.toString());
		
		// add the user restriction
		clause.setLength(0);
		BaseSqlBuilder.column(clause, this.tablename, this.usercolumn);
		clause.append("=?");
		parameterCollector.addParameter(callback, Types.VARCHAR);		
		wheres.add(clause.toString());
		
		return wheres;
	}
	
	/**
	 * Populates this join table with the keys for this join.
	 * @param connection the connection to use.
	 * @param callback the callback user id.
	 * @param keys the keys of the records to map.
	 * @throws SQLException 
	 */
	public void populate(Connection connection, String callback, Collection<String> keys) throws SQLException {
	
		LOG.debug("Populating join table for {} with {} keys", callback, keys.size());

		try {
			DatabaseMetaData metadata = connection.getMetaData();	
			boolean supportsBatch = metadata.supportsBatchUpdates();
			LOG.debug("Populating supports batch updates");
			
			boolean supportsOpenStatementsAcrossCommit = metadata.supportsOpenStatementsAcrossCommit();
			LOG.debug("Populating supports open statement across commit");
					
			// inserts the records in chunks, committing after each chunk
			PreparedStatement ps;			
			int count = 0;
			ps = connection.prepareStatement(this.insertSql);
			try {
				ps.setString(1, callback);
				if(supportsBatch) {
					// add batches if supported
					for (String key : keys) {		
						ps.setObject(2, key);
						ps.addBatch();
						if(count-- <= 0) {
							// limit the chunk size to avoid batches growing too large
							count = 500;
							ps.executeBatch();
							connection.commit();
							
							if(!supportsOpenStatementsAcrossCommit) {
								// recreate the statement as some databases close the statement on commit
								ps.close();
								ps = connection.prepareStatement(this.insertSql);
								ps.setString(1, callback);
							}
						}
					}
					if(count != 500) {
						// run the remaining batch
						ps.executeBatch();
						connection.commit();
					}
				} else {
					// simple insert
					for (String key : keys) {		
						ps.setObject(2, key);
						ps.executeUpdate();
						if(count-- <= 0) {
							// limit the chunk size between commits
							count = 500;
							connection.commit();
							
							if(!supportsOpenStatementsAcrossCommit) {
								// recreate the statement as some databases close the statement on commit
								ps.close();
								ps = connection.prepareStatement(this.insertSql);
								ps.setString(1, callback);
							}
						}
					}
					if(count != 500) {
						// commit the remaining inserts
						connection.commit();
					}
				}
			} finally {
				ps.close();
			}
		} finally {
			LOG.debug("Finished populating join table for {}", callback);
		}
	}
	
	/**
	 * Removes this callback from the join table.
	 * @param connection the connection to use.
	 * @param callback the callback user id.
	 * @throws SQLException 
	 */
	public void clear(Connection connection, String callback) throws SQLException {

		LOG.debug("Clearing join table for {}", callback);

		try {
			PreparedStatement ps = connection.prepareStatement(this.deleteSql);
			try {
				ps.setString(1, callback);
				ps.executeUpdate();
				connection.commit();
			} finally {
				ps.close();				
			}
		} finally {
			LOG.debug("Finished clearing join table for {}", callback);

		}
	}
}
