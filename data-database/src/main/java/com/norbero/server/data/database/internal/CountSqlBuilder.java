/*
 * Builds a statement that counts the rows a plain query for a list of ids would return, by
 * selecting COUNT(1) from the SQL of an inner GenerateSqlBuilder wrapped as a derived table. The
 * ids come from the call to getFroms or, when that argument is null, from the ids taken from the
 * context at construction. WHERE, GROUP BY and ORDER BY are left null because the subquery already
 * applies them.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.IDataContext;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * An ISqlBuilder which covers COUNT(1) queries to get
 * the size of a list of IDs.
 *
 */
class CountSqlBuilder extends IdSqlBuilder
{
    /**
     * Produces the full data query from the constructor's table, columns, froms and wheres; the
     * outer statement only adds the COUNT around it.
     */
    private final GenerateSqlBuilder generator;
    private final Collection<String> ids;

    /**
     * Constructor, used to materialise a
     * COUNT SQL statement.
     *
     * @param context a IDataContext to supply parameters
     * @param prefix a prefix to apply to all column names
     * @param columns the raw columns and properties
     * @param table the table to select FROM
     * @param key an optional alternate ID
     * @param froms zero or more FROM clauses
     * @param wheres zero or more WHERE clauses
     */
    public CountSqlBuilder( IDataContext context, String prefix, Column[] columns, String table, String key, Collection<String> froms, Collection<String> wheres )
    {
        super( context, "SELECT ", null, null, null, Collections.<String>emptyList(), Collections.<String>emptyList() );
        this.generator = new GenerateSqlBuilder( context, prefix, columns, table, key, froms, wheres );
        // Taken once here so that getFroms has a fallback when it is called without ids.
        this.ids = context.getIds();
    }

    /**
     * Return the columns required by getting the size of a list of IDs.
     * This will be "COUNT(1)".
     *
     * @param databaseMetaData we can use this to get database properties such as max prepared statement length;
     * @param parameterCollector collects parameters for later use with a prepared statement
     * @return the list of SQLColumn objects representing the columns for this statement.
     */
    @Override
    public Collection<SqlColumn> getColumns( DatabaseMetaData databaseMetaData, ParameterCollector parameterCollector )
    {
        Collection<SqlColumn> _columns = new ArrayList<SqlColumn>(1);
        _columns.add( new SqlColumn( "COUNT(1)" ) );
        return _columns;
    }

    /**
     * Returns a subquery, which is the same query we would use for generating
     * data, but with the passed-in IDs.
     *
     * @param databaseMetaData we can use this to get database properties such as max prepared statement length;
     * @param parameterCollector collects parameters for later use with a prepared statement
     * @return zero or more SQL "FROM" query components
     */
    @Override
    protected Collection<String> getFroms( DatabaseMetaData databaseMetaData, ParameterCollector parameterCollector, Collection<String> ids )
    {
        // Explicit ids win over the context's ids. For example, with context ids [a, b] and ids
        // [c], the subquery is built for [c]; with ids null it is built for [a, b]. An empty
        // explicit list is not null, so it does not fall back to the context's ids.
        Collection<String> _ids = ids != null ? ids : this.ids;
        StringBuilder buf = new StringBuilder( "(" );
        // The subquery SQL goes into the same buffer, and its parameters go to the same collector
        // used by the outer statement.
        generator.buildSql( databaseMetaData, buf, parameterCollector, _ids );
        buf.append( ")" );

        // must alias if SQLServer
        try
        {
            // SQL Server requires an alias on a derived table. The name is lower-cased so the
            // check ignores case, and a metadata failure just leaves the alias off.
            String product = databaseMetaData.getDatabaseProductName().toLowerCase();
            if( product.contains( "sql server" ) )
                buf.append(" AS tmpCntTbl");
        }
        catch (SQLException sex)
        {
            // ignore
        }

        Collection<String> froms = new ArrayList<String>(1);
        froms.add( buf.toString() );
        return froms;
    }

    // no WHERE clause needed, filtering is done by the subquery
    @Override
    public Collection<String> getWheres(DatabaseMetaData databaseMetaData, ParameterCollector parameterCollector, Collection<String> ids)
    {
        return null;
    }

    /**
     * This is a COUNT, no grouping is required. It will be done by the subquery.
     *
     * @return null
     */
    @Override
    protected Collection<SqlGroupBy> getGroupBys(DatabaseMetaData databaseMetaData, ParameterCollector parameterCollector)
    {
        return null;
    }


    /**
     * This is a COUNT, no ordering is required. It will be done by the subquery.
     *
     * @return null
     */
    @Override
    protected Collection<SqlOrderBy> getOrderBys(DatabaseMetaData databaseMetaData, ParameterCollector parameterCollector)
    {
        return null;
    }
}
