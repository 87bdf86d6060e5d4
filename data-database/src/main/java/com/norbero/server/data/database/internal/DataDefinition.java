/*
 * Serves data from a relational database by pairing a factory of SQL builders with an executor
 * that runs them, both created from the JSON configuration. Before every public operation, the
 * column types are read from the database and handed to the builder factory, which the builders
 * depend on; this can also happen in the background at construction. metadata, count and generate
 * each ask the factory for the matching builder, and count and generate run it through the
 * executor.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.DataGenerationException;
import com.norbero.server.data.IDataContext;
import com.norbero.server.data.IDataGenerator;
import com.norbero.server.data.IDataResult;
import com.norbero.server.data.IMetaData;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An IDataGenerator that connects to a relational database.
 *
 */
class DataDefinition implements IDataGenerator
{
    private static final Logger LOG = LoggerFactory.getLogger( DataDefinition.class );

    private final ISqlExecutor sqlExecutor;
    private final ISqlBuilderFactory sqlFactory;
    /**
     * Set once the column types have been loaded. It stays false after a failed load, so the next
     * call tries again. Read and written only in the synchronized initColumnTypes.
     */
    private boolean haveColumnTypes = false;

    public DataDefinition( BundleContext bundleContext, Executor metadataExecutor, final String id, JSONObject config ) throws JSONException
    {
        this.sqlFactory = SqlBuilderFactoryBuilder.create( config );
        this.sqlExecutor = SqlExecutorFactoryBuilder.create( bundleContext, id, config ).create();
        final String preload = bundleContext.getProperty( "weave.data.preload" );
        // A missing property counts as enabled; only the value false, in any case, turns off the
        // background pre-load.
        if( "false".equalsIgnoreCase( preload ) == false )
            metadataExecutor.execute( new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        initColumnTypes();
                    }
                    catch (DataGenerationException dgex)
                    {
                        // A failed pre-load is only logged; the first real request attempts the
                        // load again.
                        LOG.warn( "Unable to pre-load metadata for {}", id, dgex );
                    }
                }
            });
    }

    /**
     * @param includeKey whether to include the key column
     * @return an IMetaData converted from the raw data definition
     */
    @Override
    public IMetaData metadata( boolean includeKey ) throws DataGenerationException
    {
        initColumnTypes();
        ISqlBuilder builder = sqlFactory.createMetadata();
        return new MetaData( builder.getOutputColumns(), includeKey );
    }

    /**
     * @param context a IDataContext to filter the data
     * @return an integer count of the rows that the context would generate
     */
    @Override
    public int count( IDataContext context ) throws DataGenerationException, IOException
    {
        initColumnTypes();
        ISqlBuilder builder = sqlFactory.createCount( context );
        Integer count = sqlExecutor.count( builder );
        LOG.debug( "Count={}", count );
        return count;
    }

    /**
     * @param context a IDataContext to filter the data
     * @return an IDataResult generated for the data definition
     */
    @Override
    public IDataResult generate( IDataContext context ) throws DataGenerationException
    {
        initColumnTypes();
        ISqlBuilder builder = sqlFactory.createGenerate( context );
        int limit = context.getRowCount();
        // Any negative row count means no limit.
        if( limit < 0 )
            limit = Integer.MAX_VALUE;
        // Nothing is queried when the limit is zero or when an id list is present but empty. A
        // null id list means no id filtering, so the query still runs.
        if( limit != 0 && ( context.getIds() == null || context.getIds().size() != 0 ) )
        {
            final IResultSet rs = sqlExecutor.generate( builder );
            long start = context.getStartRow();
            try
            {
                // Skips startRow rows by advancing the cursor. For example, startRow 3 against a
                // two-row result reaches the end on the third advance, closes the result set and
                // returns an empty result.
                while( start-- > 0 )
                    if( rs.next() == false )
                    {
                        rs.close();
                        IMetaData metadata = new MetaData( builder.getOutputColumns(), context.includeKey() );
                        return new EmptyDataResult( metadata );
                    }
            }
            catch (DataGenerationException sex)
            {
                // The result set is closed here because no DataResult will exist to close it.
                rs.close();
                throw new DataGenerationException( "Problem collecting data", sex );
            }
            // From here the DataResult owns the open result set and stops after limit rows.
            return new DataResult( rs, builder.getOutputColumns(), context.includeKey(), limit );
        }

        IMetaData metadata = new MetaData( builder.getOutputColumns(), context.includeKey() );
        return new EmptyDataResult( metadata );

    }

    // loads the column types once and hands them to the SQL builder factory
    private synchronized void initColumnTypes() throws DataGenerationException
    {
        if( haveColumnTypes == false )
        {
            ISqlBuilder builder = sqlFactory.createMetadata();
            int[]types = sqlExecutor.metadata( builder );
            sqlFactory.setColumnTypes( types );
            haveColumnTypes = true;
        }
    }

}
