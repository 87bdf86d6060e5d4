/*
 * Assembles a SELECT statement as text from a select prefix, fixed FROM and WHERE fragments, and
 * columns supplied by subclasses, while a ParameterCollector gathers bind values and types.
 * processSql drives buildSql, which calls the overridable get methods and appends each part
 * through its add method, then hands the text and collector to the callback as an ISqlResult. The
 * static column helpers turn a table reference with an optional alias into the qualifier for a
 * column name.
 */
package com.norbero.server.data.database.internal;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

abstract class BaseSqlBuilder implements ISqlBuilder
{
	protected final String select;
	protected final Collection<String> froms;
	protected final Collection<String> wheres;		
	
	BaseSqlBuilder(String select,Collection<String> froms,Collection<String> wheres)
	{
		this.select=select;
		// The views are read-only, so subclasses must copy before adding, as getFroms and
		// getWheres do.
		this.froms=Collections.unmodifiableCollection(froms);
		this.wheres=Collections.unmodifiableCollection(wheres);
	}
	
	@Override
	public void processSql(DatabaseMetaData databaseMetaData,ISqlCallback callback) throws SQLException
	{
		StringBuilder buf=new StringBuilder();
		ParameterCollector parameterCollector=new ParameterCollector();
		// The base getFroms and getWheres ignore ids; overrides reached through this path receive
		// null.
		buildSql(databaseMetaData, buf, parameterCollector, null);
		callback.process(new SqlResult(buf.toString(),parameterCollector));
	}

	@Override
	public Collection<Column> getOutputColumns()
	{
		return null;
	}

	/**
	 * Must not return null, because addColumns iterates the result without a null check.
	 */
	abstract Collection<SqlColumn> getColumns(DatabaseMetaData databaseMetaData,ParameterCollector parameterCollector);
	
	protected Collection<String> getFroms(DatabaseMetaData databaseMetaData,ParameterCollector parameterCollector,Collection<String> ids)
	{
		// Returns a new list on each call, so an override can append joins without touching the
		// shared froms.
		return new ArrayList<String>(froms);
	}

	protected Collection<String> getWheres(DatabaseMetaData databaseMetaData,ParameterCollector parameterCollector,Collection<String> ids)
	{
		return new ArrayList<String>(wheres);
	}

	protected Collection<SqlOrderBy> getOrderBys(DatabaseMetaData databaseMetaData,ParameterCollector parameterCollector)
	{
		return null;
	}

	protected Collection<SqlGroupBy> getGroupBys(DatabaseMetaData databaseMetaData,ParameterCollector parameterCollector)
	{
		return null;
	}

	/**
	 * The get methods are called in the order their text appears (columns, FROM, WHERE, GROUP BY,
	 * ORDER BY), so any parameters they record follow that order too.
	 */
	public void buildSql(DatabaseMetaData databaseMetaData,StringBuilder sql,ParameterCollector parameterCollector,Collection<String> ids)
	{
		// The first column is appended directly after select, with no space added between them.
		sql.append(select);
		addColumns(sql,getColumns(databaseMetaData, parameterCollector));
		addFroms(sql,getFroms(databaseMetaData,parameterCollector,ids));
		addWheres(sql,getWheres(databaseMetaData,parameterCollector,ids));
		addGroupBys(sql,getGroupBys(databaseMetaData,parameterCollector));
		addOrderBys(sql,getOrderBys(databaseMetaData,parameterCollector));
	}

	protected void addColumns(StringBuilder sql,Collection<SqlColumn> columns)
	{
		boolean first=true;
		for(SqlColumn column : columns)
		{
			if (first)
			{
				first=false;
			}
			else
			{
				sql.append(",");
			}
			sql.append(column);
		}
	}

	protected void addFroms(StringBuilder sql,Collection<String> froms)
	{
		if ((sql==null) || (froms==null) || (froms.size()<=0))
		{
			return;
		}

		boolean first=true;
		for(String table : froms)
		{
			if (first)
			{
				first=false;
				sql.append(" FROM ");
			}
			else
			{
				sql.append(",");
			}
			sql.append(table);
		}
	}

	protected void addWheres(StringBuilder sql,Collection<String> wheres)
	{
		if ((sql==null) || (wheres==null) || (wheres.size()<=0))
		{
			return;
		}

		boolean first=true;
		for(String clause : wheres)
		{
			if (first)
			{
				first=false;
				// Each clause gets its own parentheses so an OR inside one cannot bind across the
				// AND: ["a=1","b=2 OR c=3"] gives " WHERE (a=1) AND (b=2 OR c=3)".
				sql.append(" WHERE (");
			}
			else
			{
				sql.append(") AND (");
			}
			sql.append(clause);
			
		}
		sql.append(")");
	}

	protected void addGroupBys(StringBuilder sql,Collection<SqlGroupBy> groupBys)
	{
		if ((sql==null) || (groupBys==null) || (groupBys.size()<=0))
		{
			return;
		}

		boolean first=true;
		for(SqlGroupBy groupBy : groupBys)
		{
			if (first)
			{
				first=false;
				sql.append(" GROUP BY ");
			}
			else
			{
				sql.append(",");
			}
			sql.append(groupBy);
		}
	}

	protected void addOrderBys(StringBuilder sql,Collection<SqlOrderBy> orderBys)
	{
		if ((sql==null) || (orderBys==null) || (orderBys.size()<=0))
		{
			return;
		}

		boolean first=true;
		for(SqlOrderBy orderBy : orderBys)
		{
			if (first)
			{
				first=false;
				sql.append(" ORDER BY ");
			}
			else
			{
				sql.append(",");
			}
			sql.append(orderBy);
		}
	}

	/**
	 * Pairs the finished SQL with its collector; parameters and types are fetched from the
	 * collector each time they are asked for.
	 */
	protected static class SqlResult implements ISqlResult
	{
		private final String sql;
		private final ParameterCollector parameterCollector;
		
		public SqlResult(String sql,ParameterCollector parameterCollector)
		{
			this.sql=sql;
			this.parameterCollector=parameterCollector;
		}
		
		@Override
		public String getSql()
		{
			return sql;
		}

		@Override
		public Collection<Object> getParameters()
		{
			return parameterCollector.getParameters();
		}

		@Override
		public Collection<Integer> getTypes()
		{
			return parameterCollector.getTypes();
		}
	}

	public static String column(String table,String key)
	{
		StringBuilder sql=new StringBuilder();
		column(sql, table, key);
		return sql.toString();
	}
	
	public static void column(StringBuilder sql,String table,String key)
	{
		// With key "name": "roads" gives roads.name, "roads r" gives r.name because the text after
		// the first space is taken as the alias, "[my table] t" gives [my table].name, and a null
		// table gives just name.
		if (table!=null)
		{
			if (table.startsWith("["))
			{
				int idx=table.indexOf(']');
				if (idx<0)
				{
					// A bracketed name with no closing bracket cannot be split, so it fails with
					// an unchecked exception.
					throw new RuntimeException("No matching ] in "+table);
				}
				sql.append(table.subSequence(0, idx+1));
			}
			else
			{
				int idx=table.indexOf(' ');
				// The test is idx>0 rather than >=0, so a leading space is not taken as an alias
				// separator.
				if (idx>0)
				{
					sql.append(table.substring(idx+1));
				}
				else
				{
					sql.append(table);
				}
			}
		}
		if (key!=null)
		{
			if (table!=null)
			{
				sql.append('.');
			}
			sql.append(key);
		}
	}
}
