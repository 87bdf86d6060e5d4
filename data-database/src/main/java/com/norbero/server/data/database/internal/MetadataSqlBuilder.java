/*
 * Builds a SELECT over the given tables and conditions that returns column descriptions but never
 * any rows, because the always-false condition 1=0 is added to the caller's where clauses. Each
 * Column becomes an SqlColumn from its formula, and the same array is reported back as the output
 * columns.
 */
package com.norbero.server.data.database.internal;

import java.sql.DatabaseMetaData;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

class MetadataSqlBuilder extends BaseSqlBuilder {
	
	private final Column[] columns;

	MetadataSqlBuilder(Column[] columns,
			Collection<String> froms,
			Collection<String> wheres) {
		super("SELECT ", //$NON-NLS-1$
			  froms,
			  wheres);
		this.columns = columns;
	}

	
	/**
	 * Get the columns to include in the SQL
	 */
	@Override
	protected Collection<SqlColumn> getColumns(DatabaseMetaData metaData, ParameterCollector parameterCollector) {		
		// The LinkedHashSet keeps array order, so column positions in the result line up with
		// getOutputColumns.
		Collection<SqlColumn> sqlColumns = new LinkedHashSet<SqlColumn>(columns.length);
		for (Column column : columns) {
			sqlColumns.add(new SqlColumn(column.makeFormula()));
		}
		return sqlColumns;
	}

	/**
	 * Get the where clause for the SQL. Always adds a dummy one, as we don't return any data
	 */
	@Override
	protected Collection<String> getWheres(DatabaseMetaData metaData, ParameterCollector parameterCollector, Collection<String> ids) {
		// Copying into a new set leaves the shared wheres collection unchanged when 1=0 is added.
		Collection<String> sqlWheres = new HashSet<String>(wheres);
		sqlWheres.add("1=0"); //$NON-NLS-1$
		return sqlWheres;
	}


	/**
	 * @see com.norbero.server.data.database.internal.ISqlBuilder#getOutputColumns()
	 */
	@Override
	public Collection<Column> getOutputColumns() {
		return Arrays.asList(columns);
	}
}
