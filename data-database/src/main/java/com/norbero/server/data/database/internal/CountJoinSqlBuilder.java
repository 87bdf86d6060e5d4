/*
 * Builds a statement that counts the rows a join query would return. It wraps the SQL of an inner
 * GenerateJoinSqlBuilder in parentheses as a derived table and selects COUNT(1) from it. Only the
 * column list and FROM list carry content; WHERE, GROUP BY and ORDER BY come back null because the
 * subquery already does the filtering, grouping and ordering. The ids given to getFroms go
 * straight to the inner builder, so the count follows the same rows that generation would return
 * for those ids.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.IDataContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A JoinSqlBuilder which covers COUNT queries over
 * a JoinTable.
 *
 */
class CountJoinSqlBuilder extends JoinSqlBuilder
{
    /**
     * Holds the full data-generating query built from the constructor arguments, and is the only
     * place the table, columns, joins and filters are kept.
     */
    private final GenerateJoinSqlBuilder generator;

    /**
     * Constructor, used to materialise a
     * SQL statement to COUNT rows in a JoinTable.
     *
     * @param context a IDataContext to supply parameters
     * @param prefix a prefix to add to column names
     * @param columns the columns to generate
     * @param table the table to select FROM
     * @param key an optional alternate ID
     * @param froms zero or more additional FROM clauses
     * @param wheres zero or more additional WHERE clauses
     * @param joinTable the local JoinTable
     */
    public CountJoinSqlBuilder( IDataContext context,
                                String prefix,
                                Column[] columns,
                                String table,
                                String key,
                                Collection<String> froms,
                                Collection<String> wheres,
                                JoinTable joinTable )
    {
        // The parent only gets the SELECT keyword with null and empty arguments, so the
        // constructor's table, froms, wheres and join table reach the SQL only through the inner
        // generator.
        super( context, "SELECT ", null, null, null, Collections.<String>emptyList(), Collections.<String>emptyList(), null );
        this.generator = new GenerateJoinSqlBuilder( context, prefix, columns, table, key, froms, wheres, joinTable );
    }


    /**
     * The key table is filled and cleared for the inner generator, whose user id the subquery
     * joins on.
     */
    @Override
    public void preSql(Connection connection) throws SQLException
    {
        generator.preSql(connection);
    }


    @Override
    public void postSql(Connection connection) throws SQLException
    {
        generator.postSql(connection);
    }


    /**
     * Return the columns required by getting the size of a list of IDs over a
     * JoinTable. This will be "COUNT(1)".
     *
     * @param databaseMetaData we can use this to get database properties such as max prepared statement length;
     * @param parameterCollector collects parameters for later use with a prepared statement
     * @return the list of SQLColumn objects representing the columns for this statement.
     */
    @Override
    public Collection<SqlColumn> getColumns( DatabaseMetaData databaseMetaData, ParameterCollector parameterCollector )
    {
        Collection<SqlColumn> _columns = new ArrayList<SqlColumn>(1);
        // A single constant expression is enough because the count is taken over whatever rows the
        // subquery returns.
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
        StringBuilder buf = new StringBuilder( "(" );
        // The ids are passed as given, so a null collection reaches the inner builder unchanged.
        // The subquery SQL is written into this buffer, and its parameters go to the same
        // collector as the outer statement.
        generator.buildSql( databaseMetaData, buf, parameterCollector, ids );
        buf.append( ")" );

        // must alias if SQLServer
        try
        {
            // SQL Server rejects a derived table without an alias. The product name is lower-cased
            // so the contains check matches however the driver capitalises it, and if the metadata
            // call fails the alias is simply left off.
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
    public Collection<String> getWheres( DatabaseMetaData databaseMetaData, ParameterCollector parameterCollector, Collection<String> ids )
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
