/*
 * Creates a database-backed DataDefinition for each id and configuration, passing on the bundle
 * context and the executor used for background metadata loading.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.IDataDefinitionFactory;
import com.norbero.server.data.IDataGenerator;

import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

/**
 * A class to create JDBC DataDefinitions
 *
 */
class DataDefinitionFactory implements IDataDefinitionFactory
{
    final BundleContext bundleContext;
    /**
     * The same executor is given to every definition created, so all their metadata pre-loads
     * share it.
     */
    final Executor metadataExecutor;

    DataDefinitionFactory( BundleContext bundleContext, Executor metadataExecutor )
    {
        this.bundleContext = bundleContext;
        this.metadataExecutor = metadataExecutor;
    }

    @Override
    public IDataGenerator create( String id, JSONObject ds) throws JSONException
    {
        return new DataDefinition( bundleContext, metadataExecutor, id, ds );
    }
}
