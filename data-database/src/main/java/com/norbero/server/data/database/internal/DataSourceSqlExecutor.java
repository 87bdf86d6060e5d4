/*
 * Runs the SQL that an ISqlBuilder produces against an IDataSource, to stream rows, to count rows,
 * or to read the column types of a query. generate gets a connection with retries and lets a
 * lifecycle builder run preSql. It then collects every request the builder emits and passes the
 * connection to a SimpleResultSet for one request or a DataSourceResultSet for several. From then
 * on the result set owns the connection and releases it, after postSql, in close. count and
 * metadata run their queries and close the connection before they return, and every public call is
 * timed under a monitor named after id.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.DataGenerationException;
import com.norbero.server.data.database.internal.ISqlBuilder.ISqlCallback;
import com.norbero.server.data.database.internal.ISqlBuilder.ISqlResult;
import com.norbero.server.datasource.IDataSource;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Class providing access to database */
class DataSourceSqlExecutor implements ISqlExecutor
{
    private static final Logger LOG = LoggerFactory.getLogger(DataSourceSqlExecutor.class);

    /**
     * Names this executor in the monitor labels, such as "sql.<id>.count", and in error log
     * messages.
     */
    final String id;
    final IDataSource datasource;
    /**
     * Handed unchanged to each result set, which reads the keys "maxrows", "rpad", "pad", "lpad"
     * and "trim" from it.
     */
    final Map<String, Object> options;

    /** Create a data source sql executor linked to the specified data source */
    DataSourceSqlExecutor(final String id, final IDataSource datasource, final Map<String, Object> options)
    {
        this.id = id;
        this.datasource = datasource;
        this.options = options;
    }
    /**
     * Perform the sql produced by the supplied builder
     * @param builder the builder producing the sql to execute
     * @return the result set over the executed sql
     */
    @Override
    public IResultSet generate(final ISqlBuilder builder) throws DataGenerationException
    {
        try
        {
            // The monitor is stopped in the finally block, so failed calls are timed as well as
            // successful ones.
            final Monitor monGenerate = MonitorFactory.start("sql." + id + ".generate");
            try 
            {
                /* -- Obtain the connection */
                final Connection connection = getConnection(datasource);

                try
                {
                    // preSql runs on the connection before the builder sees its metadata, so
                    // whatever it sets up is in place for every request produced.
                    if (builder instanceof ISqlBuilderLifecycle)
                        ((ISqlBuilderLifecycle)builder).preSql(connection);

                    // All requests are gathered before any of them runs, so the builder has
                    // finished generating before the first query executes. Their order here is the
                    // order in which DataSourceResultSet returns rows.
                    final List<ISqlResult> sqls = new ArrayList<>();
                    builder.processSql(connection.getMetaData(), new ISqlCallback()
                    {
                        @Override
                        public void process(final ISqlResult sql) throws SQLException
                        {
                            sqls.add(sql);
                        }
                    });

                    // An empty list gives a zero-length array and takes the multi-request branch;
                    // DataSourceResultSet.make(0) then returns null, so the first next() returns
                    // false.
                    final ISqlResult [] results = sqls.toArray(new ISqlResult[sqls.size()]);
                
                    /* -- If we have just one query we can may as well not bother with the cartesian stuff */
                    if (results.length == 1)
                    {
                        // The lifecycle is passed on rather than finished here, so postSql runs
                        // only when the returned result set is closed.
                        if (builder instanceof ISqlBuilderLifecycle)
                            return new SimpleResultSet(connection, results[0], options, (ISqlBuilderLifecycle)builder);
                        else
                            return new SimpleResultSet(connection, results[0], options);
                    }
                    else
                    {
                        if (builder instanceof ISqlBuilderLifecycle)
                            return new DataSourceResultSet(connection, results, options, (ISqlBuilderLifecycle)builder);
                        else
                            return new DataSourceResultSet(connection, results, options);
                    }

                }
                catch(final SQLException | DataGenerationException sqlex)
                {
                    // No result set owns the connection now, so it is released here, as count
                    // does.
                    LOG.error("Unable to execute sql for " + this.id, sqlex);
                    // The connection is flagged invalid before it is closed, and postSql still
                    // runs, so the builder's cleanup also happens on failure.
                    datasource.invalidateConnection(connection);
                    if (builder instanceof ISqlBuilderLifecycle)
                        ((ISqlBuilderLifecycle)builder).postSql(connection);
                    safeClose(connection);
                    // The outer catch wraps only SQLException; a DataGenerationException, for
                    // example from a SimpleResultSet whose query failed, reaches the caller
                    // unchanged.
                    throw sqlex;
                }
            }
            finally
            {
                monGenerate.stop();
            }
        }
        catch (final SQLException sex)
        {
            // The driver's message is copied into the wrapper, and the SQLException is kept as the
            // cause.
            throw new DataGenerationException("Problem collecting data: " + sex.getMessage(), sex);
        }
    }
    /**
     * Count the number of rows that would be retrieved by the supplied SQL request
     * @param builder the builder producing the sql requests to count
     * @return the estimated number of rows
     */
    @Override
    public int count(final ISqlBuilder builder) throws DataGenerationException
    {
        try
        {
            final Monitor monCount = MonitorFactory.start("sql." + id + ".count");
            try 
            {
                /* -- Obtain the connection */
                final Connection connection = getConnection(datasource);

                try
                {
                    if (builder instanceof ISqlBuilderLifecycle)
                        ((ISqlBuilderLifecycle)builder).preSql(connection);

                    // The one-slot array lets the anonymous callback add to a running total,
                    // because a captured local must be effectively final and cannot be reassigned.
                    final int[] count = new int[1];
                    count[0] = 0;

                    builder.processSql(connection.getMetaData(), new ISqlCallback()
                    {
                        @Override
                        public void process(final ISqlResult sqlResult) throws SQLException
                        {
                            final String sql = sqlResult.getSql();
                            LOG.debug("SQL: {}", sql);

                            final Collection<Object> parameters = sqlResult.getParameters();
                            // Each request is counted on its own and the counts are summed, so a
                            // builder that splits a query into several requests gets the total
                            // over all of them.
                            count[0] += count(connection, sql, parameters);
                        }
                    });

                    return count[0];
                }
                catch(final SQLException sqlex)
                {
                    LOG.error("Unable to execute sql for " + this.id, sqlex);
                    // Only SQLException reaches this point; the finally block below still runs
                    // postSql and closes the invalidated connection.
                    datasource.invalidateConnection(connection);
                    throw sqlex;
                }
                finally
                {
                    // Unlike generate, no result set outlives this call, so postSql and the close
                    // run here whether or not the counting succeeded.
                    if (builder instanceof ISqlBuilderLifecycle)
                        ((ISqlBuilderLifecycle)builder).postSql(connection);
                    safeClose(connection);
                }
            }
            finally
            {
                monCount.stop();
            }
        }
        catch (final SQLException sex)
        {
            throw new DataGenerationException("Problem counting rows: " + sex.getMessage(), sex);
        }
    }
    /**
     * Count the number of rows that would be retrieved by the supplied SQL request
     * @param connection the database connection
     * @param sql the sql request to count
     * @param parameters the collection of parameters
     * @return the estimated number of rows
     */
    private int count(final Connection connection, final String sql, final Collection<Object> parameters)
        throws SQLException
    {
        Statement statement = null;
        PreparedStatement ps = null;
        // A null or empty parameter collection uses a plain Statement. Otherwise statement stays
        // null, and that null value is what selects the prepareCall branch below.
        if (parameters == null || parameters.size() == 0)
        {
            statement = connection.createStatement();
        }

        try
        {
            final ResultSet resultSet;
            if (statement == null)
            {
                /* -- Use prepared call processing */
                ps = connection.prepareCall(sql);
                // JDBC parameter positions start at 1; values are bound in the collection's
                // iteration order with no type conversion.
                int idx = 1;
                for (final Object parameter : parameters)
                    ps.setObject(idx++, parameter);

                resultSet = ps.executeQuery();
            }
            else
            {
                resultSet = statement.executeQuery(sql);
            }

            try
            {
                // Only the first column of the first row is read, so the request is expected to
                // return the count as a single integer value.
                if (resultSet.next())
                {
                    return resultSet.getInt(1);
                }
            }
            finally
            {
                safeClose(resultSet);
            }
        }
        finally
        {
            // Exactly one of statement and ps was created, so only that one is closed.
            if (statement != null)
                safeClose(statement);
            else
                safeClose(ps);
        }
        // Reached only when the query returned no row at all.
        return -1;
    }
    /**
     * @see com.norbero.server.data.database.internal.ISqlExecutor#metadata(com.norbero.server.data.database.internal.ISqlBuilder)
     */
    @Override
    public int[] metadata(final ISqlBuilder builder) throws DataGenerationException
    {
        try
        {
            /* -- Start monitor for total time */
            final Monitor mon = MonitorFactory.start("sql." + id + ".types");

            try
            {
                Connection connection = null;
                try
                {
                    /* -- Obtain a connection to the database */
                    connection = getConnection(this.datasource);

                    // Each callback overwrites the slot, so only the last request the builder
                    // emits is used for the type lookup.
                    final ISqlResult [] sqlResults = new ISqlResult[1];
                    builder.processSql(connection.getMetaData(), new ISqlCallback()
                    {
                        @Override
                        public void process(final ISqlResult sqlResult) throws SQLException
                        {
                            sqlResults[0] = sqlResult;
                        }
                    });

                    final String sql = sqlResults[0].getSql();
                    LOG.debug("SQL: {}", sql);
                    try
                    {
                        // The request's text is executed directly on a plain Statement, and
                        // getParameters is not consulted here.
                        final Statement statement = connection.createStatement();
                        try
                        {
                            final ResultSet resultSet = statement.executeQuery(sql);

                            try
                            {
                                final ResultSetMetaData metaData = resultSet.getMetaData();
                                // The array is 0-based while JDBC columns are 1-based, hence
                                // column+1 in every metadata call.
                                final int[] types = new int[metaData.getColumnCount()];
                                for (int column = 0; column < metaData.getColumnCount(); column++)
                                {
                                    types[column] = metaData.getColumnType(column+1);

                                    // The label, then the column name, then a "column N"
                                    // placeholder are tried in turn; the result is only used in
                                    // the debug line below.
                                    String name = metaData.getColumnLabel(column+1);
                                    if (name == null || name.trim().length() == 0)
                                    {
                                        name = metaData.getColumnName(column+1);
                                        if (name == null || name.trim().length() == 0)
                                            name = "column " + (column+1);
                                    }

                                    final String typeName = metaData.getColumnTypeName(column+1);
                                    LOG.debug("Column type for {} reported as {}", name, typeName);
                                }
                                // The array holds java.sql.Types codes in column order, for
                                // example {Types.INTEGER, Types.VARCHAR} for a two-column query.
                                return types;
                            }
                            finally
                            {
                                safeClose(resultSet);
                            }
                        }
                        catch(final SQLException sqlex)
                        {
                            LOG.error("Failure {} on {} when executing SQL {}", new Object[] { sqlex.getMessage(), id, sql});
                            throw sqlex;
                        }
                        finally
                        {
                            safeClose(statement);
                        }
                    }
                    finally
                    {
                        // Nulling the variable after the close means the outer catch invalidates
                        // the connection only when the failure came before this try, for example
                        // in getMetaData or processSql.
                        safeClose(connection);
                        connection = null;
                    }
                }
                catch (final SQLException sqlex)
                {
                    if (connection != null)
                        this.datasource.invalidateConnection(connection);
                    throw sqlex;
                }
            }
            finally
            {
                mon.stop();
            }
        }
        catch (final SQLException sex)
        {
            // Unlike generate and count, the SQLException message is not copied into this
            // wrapper's message; it is kept only as the cause.
            throw new DataGenerationException("Problem collecting metadata", sex);
        }
    }

    /**
     * Each safeClose overload ignores null and logs a failed close instead of throwing, so cleanup
     * in finally blocks cannot replace the exception already in flight.
     */
    static void safeClose(final Statement s)
    {
        if (s != null)
        {
            try
            {
                s.close();
            }
            catch (final SQLException sex)
            {
                LOG.warn("Problem closing statement: {}", sex.getMessage());
            }
        }
    }

    /**
     * Chosen at compile time for PreparedStatement arguments, so the warning can name the kind of
     * statement.
     */
    static void safeClose(final PreparedStatement ps)
    {
        if (ps != null)
        {
            try
            {
                ps.close();
            }
            catch (final SQLException sex)
            {
                LOG.warn("Problem closing prepared statement: {}", sex.getMessage());
            }
        }
    }

    static void safeClose(final ResultSet rs)
    {
        if (rs != null)
        {
            try
            {
                rs.close();
            }
            catch (final SQLException sex)
            {
                LOG.warn("Problem closing result set: {}", sex.getMessage());
            }
        }
    }

    static void safeClose(final Connection connection)
    {
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (final SQLException sex)
            {
                LOG.warn("Problem closing connection: {}", sex.getMessage());
            }
        }
    }

    /**
     * Tries at most three times and sleeps 500, 1500 and then 2500 ms after the first, second and
     * third failures. If every attempt fails, about 4.5 seconds pass before the last SQLException
     * is thrown.
     */
    private static Connection getConnection(final IDataSource datasource) throws SQLException
    {
        SQLException cause = null;
        int i = 0;
        while (i < 3)
        {
            try
            {
                // A successful attempt returns at once, with no sleep.
                return datasource.getConnection();
            }
            catch(final SQLException ex)
            {
                LOG.warn("Unable to obtain database connection.  Trying again (try " + (i + 1) + " of 3)");
                cause = ex;
            }

            try
            {
                // The sleep also follows the third failure before the loop exits; an interrupt
                // ends the retries, keeps the interrupted flag and throws the last cause.
                Thread.sleep(500 + (i * 1000));
            }
            catch (final InterruptedException e)
            {
                Thread.currentThread().interrupt();
                break;
            }
            i++;
        }
        // The loop runs at least once and can only end here after a failure, so cause holds the
        // most recent SQLException.
        throw cause;
    }
    /** Basic result set information */
    static abstract class BaseResultSet implements IResultSet
    {
        /**
         * The length of this constant caps both pad widths, so a single concatenation with it is
         * always enough to pad.
         */
        private static final String SPACES = "                                ";
        /**
         * Zero means no limit; any other value is set as the maximum row count on each statement
         * created by make.
         */
        private int maxRows;
        private int rpad;
        private int lpad;
        private boolean trim;
        /**
         * Owned by this result set from construction on; close sets it to null, so a second close
         * does nothing.
         */
        private Connection connection;
        /**
         * Cleared after postSql has run, so postSql runs at most once per result set.
         */
        private ISqlBuilderLifecycle lifecycle;

        BaseResultSet(final Connection connection, final Map<String, Object> options,
                      final ISqlBuilderLifecycle lifecycle)
        {
            this.connection = connection;
            this.lifecycle = lifecycle;
            initOptions(options);
        }

        private void initOptions(final Map<String, Object> options)
        {
            // A null map is treated as empty, so every setting takes its default of zero or false.
            final Map<String, Object> opts = options == null ? new HashMap<String, Object>() : options;

            // Values may be Number instances or text. Text is parsed with Integer.parseInt, so a
            // value that is not numeric throws NumberFormatException out of the constructor.
            final Object maxRowsValue = opts.get("maxrows");

            if (maxRowsValue != null)
            {
                this.maxRows = maxRowsValue instanceof Number
                        ? ((Number) maxRowsValue).intValue()
                        : Integer.parseInt(maxRowsValue.toString());
                LOG.debug("Maximum Rows: {}", this.maxRows);
            }
            else
            {
                this.maxRows = 0;
            }

            int pad;

            // "rpad" takes precedence; the older "pad" key is read only when "rpad" is absent.
            Object rpadValue = opts.get("rpad");
            if (rpadValue == null)
            {
                rpadValue = opts.get("pad");
            }
            if (rpadValue != null)
            {
                pad = rpadValue instanceof Number
                    ? ((Number)rpadValue).intValue()
                    : Integer.parseInt(rpadValue.toString());

                // Larger requests are cut to the SPACES length. A negative value is kept, but
                // convert pads only for values above zero, so it turns padding off.
                this.rpad = Math.min(pad, SPACES.length());
                LOG.debug("Right Pad: {}", this.rpad);
            }
            else
            {
                this.rpad = 0;
            }

            final Object lpadValue = opts.get("lpad");
            if (lpadValue != null)
            {
                pad = lpadValue instanceof Number
                    ? ((Number)lpadValue).intValue()
                    : Integer.parseInt(lpadValue.toString());

                this.lpad = Math.min(pad, SPACES.length());
                LOG.debug("Left Pad: {}", this.lpad);
            }
            else
            {
                this.lpad = 0;
            }

            final Object trimValue = opts.get("trim");
            if (trimValue != null)
            {
                // A Boolean is used as is; any other value counts as true only if its text equals
                // "true", ignoring case.
                this.trim = trimValue instanceof Boolean
                        ? ((Boolean) trimValue).booleanValue()
                        : "true".equalsIgnoreCase(trimValue.toString());
                LOG.debug("Trim: {}", this.trim);
            }
            else
            {
                this.trim = false;
            }
        }

        /** @see com.norbero.server.data.database.internal.IResultSet#close() */
        @Override
        public void close() throws DataGenerationException
        {
            // postSql failures are only logged, so the connection is closed even when the
            // builder's cleanup fails.
            if (this.connection != null)
            {
                if (this.lifecycle != null)
                {
                    try
                    {
                        this.lifecycle.postSql(this.connection);
                    }
                    catch(final SQLException sqlex)
                    {
                        LOG.warn("Failure perfoming post sql lifecycle event", sqlex);
                    }
                    this.lifecycle = null;
                }
                try
                {
                    this.connection.close();
                }
                catch (final SQLException ex)
                {
                    // If the close fails, the field is not cleared, so a later close tries the
                    // connection again but does not repeat postSql.
                    throw new DataGenerationException(ex);
                }
                this.connection = null;
            }
        }
        /**
         * Create a single result set for the nominated sql query
         * @param sql the sql request
         * @param parameters the parameters to plug into the sql (optional)
         * @param types the sql types of the parameters
         * @return the single pass result set
         */
        protected SingleResultSet make(final String sql, final Collection<Object> parameters, Collection<Integer> types)
            throws SQLException
        {
            PreparedStatement ps;
            ResultSet rs;

            // A request without parameters runs on a plain Statement. A request with parameters
            // uses a PreparedStatement, with each value first converted to its declared SQL type.
            if (parameters == null || parameters.size() == 0)
            {
                // normal statement extraction
                LOG.debug("SQL: {}", sql);

                // The statement is not closed here; the returned SingleResultSet takes it over and
                // closes it together with its result set.
                final Statement s = this.connection.createStatement();
                // maxRows limits the rows of each statement; zero means no limit.
                if (this.maxRows != 0)
                    s.setMaxRows(maxRows);
                rs = s.executeQuery(sql);
                return new SingleResultSet(s, rs);
            }
            else
            {
                // prepared statement processing
                LOG.debug("SQL: {}", sql);
                ps = this.connection.prepareStatement(sql);
                if (this.maxRows != 0)
                    ps.setMaxRows(maxRows);

                final boolean debug = LOG.isDebugEnabled();
                final StringBuilder sb = new StringBuilder("Parameters(").append(parameters.size()).append(") ");
                int idx = 1;

                final Iterator<Object> piter = parameters.iterator();
                final Iterator<Integer> titer = types.iterator();
                // Parameters and types are walked in step, and binding stops at the shorter of the
                // two, so any extra values or types are ignored. types must therefore be non-null
                // whenever parameters are given.
                while(piter.hasNext() && titer.hasNext())
                {
                    final Object parameter = piter.next();
                    final Integer type = titer.next();

                    final Object v = convert(parameter, type.intValue());

                    // A null value, whether given or produced by convert, is bound with setNull
                    // using the declared type, as some drivers require.
                    if (v == null)
                        ps.setNull(idx++, type.intValue());
                    else
                        ps.setObject(idx++, v, type.intValue());

                    // idx has already been advanced when this runs, so idx < 11 lets only the
                    // first nine parameters into the debug text.
                    if (debug)
                    {
                        if (v == null)
                        {
                            if (idx < 11)
                            {
                                if (idx > 1)
                                    sb.append(",");
                                sb.append("null");
                            }
                        }
                        else
                        {
                            if (idx < 11)
                            {
                                if (idx > 1)
                                    sb.append(",");
                                sb.append("[").append(v).append("]/[").append(v.getClass().getName()).append("]");
                            }
                        }
                    }
                }
                LOG.debug(sb.toString());

                rs = ps.executeQuery();
                return new SingleResultSet(ps, rs);
            }
        }

        /**
         * Only String values are converted, and every other object is passed through. Numeric
         * types are parsed, BIT and BOOLEAN give TRUE only for "true" ignoring case, and date and
         * time types throw. Any other type, such as VARCHAR, is trimmed and padded according to
         * the options.
         */
        private Object convert(Object parameter, final int type)
        {
            if (parameter instanceof String == false)
                return parameter;

            try
            {
                switch(type)
                {    		
                    case Types.TINYINT: return Byte.parseByte((String)parameter);
                    case Types.SMALLINT: return Short.parseShort((String)parameter);
                    case Types.INTEGER: return Integer.parseInt((String)parameter);
                    case Types.BIGINT: return Long.parseLong((String)parameter);
                    case Types.REAL: return Float.parseFloat((String)parameter);
                    case Types.FLOAT: return Double.parseDouble((String)parameter);
                    case Types.DOUBLE: return Double.parseDouble((String)parameter);
                    case Types.DECIMAL: return new BigDecimal((String)parameter);
                    case Types.NUMERIC: return new BigDecimal((String)parameter);
                    case Types.BIT:
                    case Types.BOOLEAN:
                        return "true".equalsIgnoreCase((String)parameter) ? Boolean.TRUE : Boolean.FALSE;
                    // IllegalArgumentException is not caught by the NumberFormatException handler
                    // below, so these errors leave make and the result set's constructor
                    // unchecked.
                    case Types.DATE: throw new IllegalArgumentException("Dates not supported");
                    case Types.TIME: throw new IllegalArgumentException("Times not supported");
                    case Types.TIMESTAMP: throw new IllegalArgumentException("Timestamps not supported");
                    default:
                    {
                        // Trimming comes before padding, so the width is measured on the trimmed
                        // text. With trim and lpad 5, " ab " becomes "ab" and then "   ab"; when
                        // both pads are set, rpad sees text that lpad has already padded.
                        if (this.trim)
                            parameter = ((String)parameter).trim();

                        if (this.lpad > 0)
                            parameter = lpad((String)parameter, this.lpad);

                        if (this.rpad > 0)
                            parameter = rpad((String)parameter, this.rpad);
                    }
                }
                return parameter;
            }
            catch(final NumberFormatException nfe)
            {
                // Fallback for integer types sent as decimals: for INTEGER, "42.0" becomes "42"
                // and then 42. Any other failure is logged, and the string is passed on to the
                // driver.
                try
                {
                    if (((String)parameter).endsWith(".0"))
                    {
                        final int l = ((String)parameter).length();
                        // subSequence on a String returns a String, so the casts that follow still
                        // hold.
                        parameter = ((String)parameter).subSequence(0, l-2);
                        switch(type)
                        {    		
                            case Types.TINYINT: return Byte.parseByte((String)parameter);
                            case Types.SMALLINT: return Short.parseShort((String)parameter);
                            case Types.INTEGER: return Integer.parseInt((String)parameter);
                            case Types.BIGINT: return Long.parseLong((String)parameter);
                        }
                    }
                    // For a non-integer type, such as DECIMAL with "abc.0", the text returned here
                    // has already lost its trailing ".0".
                    LOG.error("Unable to convert {} to a number (type {})", parameter, type);
                    return parameter;
                }
                catch(final NumberFormatException ne)
                {
                    LOG.error("Unable to convert {} to a number (type {})", parameter, type);
                    return parameter;
                }
            }
        }

        /**
         * Pad <code>text</code> on the left with spaces up to the length <code>len</code>.
         * Text that is already at least <code>len</code> long is returned unchanged.
         *
         * @param text          the String to pad
         * @param len           the length to pad to
         */
        private String lpad(String text, final int len)
        {
            // Prefixes SPACES and keeps the last len characters: lpad("ab", 5) gives "   ab". The
            // cap in initOptions keeps len within reach of the prefixed text.
            if (text.length() < len)
            {
                text = SPACES + text;
                return text.substring(text.length() - len);
            }
            return text;
        }

        /**
         * Pad <code>text</code> on the right with spaces up to the length <code>len</code>.
         * Text that is already at least <code>len</code> long is returned unchanged.
         *
         * @param text          the String to pad
         * @param len           the length to pad to
         */
        private String rpad(String text, final int len)
        {
            // Appends SPACES and keeps the first len characters: rpad("ab", 5) gives "ab   ".
            if (text.length() < len)
            {
                text = text + SPACES;
                return text.substring(0, len);
            }
            return text;
        }
    }

    /**
     * Class providing simple access to a dataset
     */
    static class SimpleResultSet extends BaseResultSet
    {
        /**
         * The single statement and result set, opened in the constructor and read until exhausted.
         */
        private SingleResultSet current;

        SimpleResultSet(final Connection connection, final ISqlResult result, final Map<String, Object> options)
            throws DataGenerationException
        {
            this(connection, result, options, null);
        }

        SimpleResultSet(final Connection connection, final ISqlResult result, final Map<String, Object> options, final ISqlBuilderLifecycle lifecycle)
            throws DataGenerationException
        {
            super(connection, options, lifecycle);
            try
            {
                final String sql = result.getSql();
                final Collection<Object> parameters = result.getParameters();
                final Collection<Integer> types = result.getTypes();
                // The query runs at construction. A failure surfaces as DataGenerationException,
                // which generate catches in order to invalidate and close the connection.
                current = make(sql, parameters, types);
            }
            catch (final SQLException ex)
            {
                throw new DataGenerationException(ex);
            }
        }

        /** @see com.norbero.server.data.database.internal.IResultSet#next() */
        @Override
        public boolean next() throws DataGenerationException
        {
            try
            {
                // Exhausting the rows closes the whole result set, including the inner statement
                // and result set and the connection.
                final boolean next = current.next();
                if (!next)
                    close();
                return next;
            }
            catch(final SQLException ex)
            {
                throw new DataGenerationException(ex);
            }
        }
        /** @see com.norbero.server.data.database.internal.IResultSet#close() */
        @Override
        public void close() throws DataGenerationException
        {
            // The inner statement and result set are closed before the base class runs postSql and
            // closes the connection.
            if (current != null)
                current.close();
            super.close();
        }
        /** @see com.norbero.server.data.database.internal.IResultSet#getObject(int) */
        @Override
        public Object getObject(final int index) throws DataGenerationException
        {
            try
            {
                return current.getObject(index);
            }
            catch(final SQLException ex)
            {
                throw new DataGenerationException(ex);
            }
        }
        /**
         * @see com.norbero.server.data.database.internal.IResultSet#wasNull()
         */
        @Override
        public boolean wasNull() throws DataGenerationException
        {
            try
            {
                return current.wasNull();
            }
            catch(final SQLException ex)
            {
                throw new DataGenerationException(ex);
            }
        }
    }

    /**
     * Result set running through the results of several sql requests in turn
     */
    static class DataSourceResultSet extends BaseResultSet
    {
        /**
         * The requests are run one at a time in array order; index is the next request to open,
         * and current is the open one, or null.
         */
        private final ISqlResult [] results;
        private int index;
        private SingleResultSet current;

        /** Create the dataset */
        DataSourceResultSet(final Connection connection, final ISqlResult [] results, final Map<String, Object> options)
        {
            this(connection, results, options, null);
        }

        /** Create the dataset */
        DataSourceResultSet(final Connection connection, final ISqlResult [] results, final Map<String, Object> options, final ISqlBuilderLifecycle lifecycle)
        {
            super(connection, options, lifecycle);
            this.results = results;
            this.index = 0;
            this.current = null;
        }

        /** @see com.norbero.server.data.database.internal.IResultSet#next() */ 
        @Override
        public boolean next() throws DataGenerationException
        {
            try
            {
                // if currently set, read till this set is complete
                if (current != null)
                {
                    // The open request still has rows; otherwise it is closed before the next
                    // request is tried.
                    if (current.next())
                        return true;

                    current.close();
                    current = null;
                }

                // try to obtain a data set
                SingleResultSet next = make(index++);
                while(next != null)
                {
                    final boolean result = next.next();
                    if (result)
                    {
                        this.current = next;
                        return true;
                    }

                    next.close();
                    next = make(index++);
                }
            }
            catch(final SQLException sqlex)
            {
                LOG.warn("Failure in SQL", sqlex);
                // Closing on failure runs postSql and releases the connection before the error
                // reaches the caller.
                close();
                throw new DataGenerationException(sqlex);
            }
            // no more
            return false;
        }

        /** @see com.norbero.server.data.database.internal.IResultSet#getObject(int) */
        @Override
        public Object getObject(final int index) throws DataGenerationException
        {
            if (this.current != null)
            {
                try
                {
                    return this.current.getObject(index);
                }
                catch (final SQLException ex)
                {
                    throw new DataGenerationException(ex);
                }
            }
            // getObject is only valid after a next() that returned true; before the first row and
            // after exhaustion, current is null.
            throw new DataGenerationException("Invalid state, current not set");
        }

        /**
         * @see com.norbero.server.data.database.internal.IResultSet#wasNull()
         */
        @Override
        public boolean wasNull() throws DataGenerationException
        {
            if (this.current != null)
            {
                try
                {
                    return this.current.wasNull();
                }
                catch (final SQLException ex)
                {
                    throw new DataGenerationException(ex);
                }
            }
            throw new DataGenerationException("Invalid state, current not set");
        }

        /**
         * @see com.norbero.server.data.database.internal.DataSourceSqlExecutor.BaseResultSet#close()
         */
        @Override
        public void close() throws DataGenerationException
        {
            if (current != null)
            {
                current.close();
                current = null;
            }
            super.close();
        }
        /** Create the single result set for the request in question */
        private SingleResultSet make(final int index) throws SQLException
        {
            // An index out of range marks the end of the requests, and the caller treats it as no
            // more data.
            if (index < 0 || index >= results.length)
                return null;

            final String sql = results[index].getSql();
            final Collection<Object> parameters = results[index].getParameters();
            final Collection<Integer> types = results[index].getTypes();
            return make(sql, parameters, types);
        }
    }

    /**
     * Class containing basic information on a result set.
     */
    private static class SingleResultSet
    {
        /**
         * Pairs a statement with its result set so that both are always closed together.
         */
        private final Statement statement;
        private final ResultSet resultSet;

        public SingleResultSet(final Statement statement, final ResultSet resultSet)
        {
            this.statement = statement;
            this.resultSet = resultSet;
        }
        /** @return the object found at this column on the resultset */
        public Object getObject(final int index) throws SQLException
        {
            return resultSet.getObject(index);
        }
        public boolean next() throws SQLException
        {
            return resultSet.next();
        }
        public boolean wasNull() throws SQLException
        {
            return resultSet.wasNull();
        }
        public void close()
        {
            // The result set is closed before the statement that produced it.
            safeClose(resultSet);
            safeClose(statement);
        }
    }
}
