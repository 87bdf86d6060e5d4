package com.norbero.server.data.database.internal;

import com.norbero.server.data.IDataContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

/**
 * A filtered sql builder that restricts the records through a join table.
 */
abstract class JoinSqlBuilder extends FilteredSqlBuilder implements ISqlBuilderLifecycle {

	/**
	 * Random source for the generated user ids.
	 */
	private static final Random random = new Random();
	
	/**
	 * List of ids.
	 */
	private final Collection<String> ids;
	
	/**
	 * Randomly generated callback id.
	 */
	private final String userid;
	
	/**
	 * The join table.
	 */
	private final JoinTable joinTable;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param select
	 * @param columns
	 * @param table
	 * @param key
	 * @param froms
	 * @param wheres
	 * @param joinTable
	 */
	public JoinSqlBuilder(IDataContext context, String select, Column[] columns, String table, String key,
			Collection<String> froms, Collection<String> wheres, JoinTable joinTable) {
		
		super(context, select, columns, table, key, froms, wheres);
		this.ids = context.getIds();
		this.joinTable = joinTable;
		
		userid = generateId();
	}
	
	/**
	 * Generates a random id.
	 * 
	 * @return the id.
	 */
	private static synchronized String generateId() {
		
		return Long.toHexString(random.nextLong());
	}
	
	/**
	 * Returns the from clauses for this table.
	 * 
	 * @return the from clauses.
	 */
	@Override
    protected Collection<String> getFroms(DatabaseMetaData databaseMetaData, ParameterCollector parameterCollector, Collection<String> ids) {
		
		ids = ids != null ? ids : this.ids;
		
		Collection<String> froms = super.getFroms(databaseMetaData, parameterCollector, ids);
		if((ids != null) && (ids.size() > 0)) {
			froms.addAll(joinTable.getFroms());
		}
		return froms;
	}
	
	/**
	 * Returns a list of where clauses to connect two tables.
	 * 
	 * @return the list of where clauses.
	 */
	@Override
	public Collection<String> getWheres(DatabaseMetaData databaseMetaData, ParameterCollector parameterCollector, Collection<String> ids) {

		ids = ids != null ? ids : this.ids;
		
		Collection<String> wheres = super.getWheres(databaseMetaData, parameterCollector, ids);
		wheres.addAll(buildJoinFilters(parameterCollector, ids));
		return wheres;
	}
	
	/**
	 * Returns a list of where clauses to connect two tables.
	 * 
	 * @param parameterCollector collects the statement parameters
	 * @param ids the ids that getFroms was given, so the join table never stands without its join
	 * @return the list of join statements.
	 */
	protected Collection<String> buildJoinFilters(ParameterCollector parameterCollector, Collection<String> ids) {
		
		Collection<String> wheres = new ArrayList<String>();
		if(ids != null) {
			if((ids.size() > 0) && (columns[0].source == Column.Source.ID)) {
				Collection<String> joinWheres = joinTable.getWheres(table, key, userid, parameterCollector);
				wheres.addAll(joinWheres);
			} else {
				// we don't select anything
				wheres.add("1=0");
			}
		}
		return wheres;
	}

	@Override
	public void preSql(Connection connection) throws SQLException {
		if((ids != null) && (ids.size() > 0)) {
			if(joinTable != null) {
				joinTable.populate(connection, userid, ids);
			}
		}
	}

	@Override
	public void postSql(Connection connection) throws SQLException {
		if((ids != null) && (ids.size() > 0)) {
			if(joinTable != null) {
				joinTable.clear(connection, userid);
			}
		}
	}
}
