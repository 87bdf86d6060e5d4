/*
 * Assembles the factory that turns a data definition's JSON into a generator. The returned factory
 * looks at the keys of the configuration object. A key naming a built-in connection type picks the
 * inline or datasource factory, and any other key is looked up as an OSGi service registered with
 * a matching format property. The selected factory receives the nested object under the chosen
 * key.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.IDataDefinitionFactory;
import com.norbero.server.data.IDataGenerator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * A builder class for IDataDefinitionFactory objects.
 *
 */
public class DataDefinitionFactoryBuilder
{
    /**
     * Creates an IDataDefinitionFactory using the passed OSGi Bundle Context
     * and parametres
     *
     * @param bundleContext the OSGi Bundle Context to be passed to the created IDataDefinition objects
     * @param cacheProvider a CacheProvider which is passed to the factory
     * @param metadataExecutor an Executor used to pre-generate IMetaData definitions
     * @return a factory choosing the data definition factory from the configuration keys
     */
    public static IDataDefinitionFactory create( BundleContext bundleContext, CacheProvider cacheProvider, Executor metadataExecutor )
    {
        // Database-backed definitions are created through a CachedDataDefinitionFactory built from
        // the cache provider, which wraps the DataDefinitionFactory.
        IDataDefinitionFactory datasource = new CachedDataDefinitionFactory( cacheProvider, new DataDefinitionFactory( bundleContext, metadataExecutor ) );
        IDataDefinitionFactory inline = new InlineDataDefinitionFactory();
        Map<String,IDataDefinitionFactory> factories = new HashMap<String,IDataDefinitionFactory>();
        factories.put( "inlinedataconnection", inline );
        factories.put( "datasourcedataconnection", datasource );
        return new SmartDataDefinitionFactory( bundleContext, factories );
    }

    private static class SmartDataDefinitionFactory implements IDataDefinitionFactory
    {
        private final BundleContext bundleContext;
        private final Map<String,IDataDefinitionFactory> factories;

        SmartDataDefinitionFactory( BundleContext bundleContext, Map<String,IDataDefinitionFactory> factories )
        {
            this.bundleContext = bundleContext;
            this.factories = factories;
        }

        @Override
        public IDataGenerator create( String id, JSONObject ds ) throws JSONException
        {
            // Keys are tried in the JSON object's iteration order, and the first one that resolves
            // to a factory wins; keys that resolve to nothing are skipped.
            Iterator iter = ds.keys();
            while( iter.hasNext() )
            {
                String key = (String)iter.next();
                IDataDefinitionFactory factory = factories.get( key );
                if( factory != null )
                {
                    JSONObject dd = ds.getJSONObject( key );
                    return factory.create( id, dd );
                }
                else
                {
                    // For a key such as csv, the filter becomes (format=csv).
                    final String filter = new StringBuilder().append("(format=").append(key).append(")").toString();
                    try
                    {
                        ServiceReference[] factoryReferences = bundleContext.getServiceReferences( IDataDefinitionFactory.class.getName(), filter);
                        // A null array means no service matched, so the loop moves on to the next
                        // key.
                        if (factoryReferences != null)
                        {
                            ds = ds.getJSONObject( key );
                            // When several services match, only the first reference is used.
                            factory = (IDataDefinitionFactory)bundleContext.getService( factoryReferences[0] );
                            try
                            {
                                return factory.create( id, ds );
                            }
                            finally
                            {
                                // The service reference is released as soon as create returns or
                                // throws, so the factory is held only for this one call.
                                bundleContext.ungetService( factoryReferences[0] );
                            }
                        }
                    }
                    catch (InvalidSyntaxException e)
                    {
                        // A filter that cannot be parsed, which an unusual key could produce, is
                        // reported as a JSON error.
                        throw new JSONException (e );
                    }
                }
            }
            // Reached when no key matched a built-in or registered factory, including when the
            // configuration object is empty.
            throw new JSONException( new StringBuilder().append("Unable to locate data definition factory for ").append(id).toString() );
        }
    }
}
