/*
 * Builds generators that put a CachedDataDefinition in front of those made by a delegate factory,
 * unless the cache settings set disable. Settings come from options.cache, or else from the
 * top-level cache object. Settings with an id are merged over the provider's shared definition of
 * that id, and when there are no settings the provider's default is used. The returned wrapper
 * registers with the CacheProvider and rebuilds its inner caching generator each time the shared
 * definition it follows changes.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.DataGenerationException;
import com.norbero.server.data.IDataContext;
import com.norbero.server.data.IDataDefinitionFactory;
import com.norbero.server.data.IDataGenerator;
import com.norbero.server.data.IDataResult;
import com.norbero.server.data.IMetaData;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

import net.sf.ehcache.CacheManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CachedDataDefinitionFactory implements IDataDefinitionFactory
{
   private static final Logger LOG = LoggerFactory.getLogger(CachedDataDefinitionFactory.class);

   /**
    * Forwards every call to child, which is replaced on each matching cache update; when caching
    * is on, a rebuilt child starts with an empty cache under id, because its constructor replaces
    * or empties that cache.
    */
   private static class DeferredCachedDataDefinition implements IDataGenerator, CacheProvider.CacheUpdateListener, Closeable
   {
      private final CacheManager cacheManager;
      private final String id;
      private final IDataGenerator wrapped;
      private final JSONObject cacheConfig;
      private final String cacheid;
      private final JSONObject overrides;
      private final CacheProvider cacheProvider;
      private IDataGenerator child;
      private JSONObject options;
      
      public DeferredCachedDataDefinition(CacheManager cacheManager, String id, IDataGenerator wrapped, JSONObject cacheConfig, String cacheid, JSONObject overrides, CacheProvider cacheProvider, JSONObject options)
      {
         this.cacheManager = cacheManager;
         this.id = id;
         this.wrapped = wrapped;
         this.cacheConfig = cacheConfig;
         this.cacheid = cacheid;
         this.overrides = overrides;
         this.cacheProvider = cacheProvider;
         this.options = options;
         
         cacheProvider.addCacheUpdateListener(this);
         this.child = new CachedDataDefinition(cacheManager, id, wrapped, cacheConfig, options);
      }
      
      @Override
      public int count(IDataContext context) throws DataGenerationException, IOException
      {
         return child.count(context);
      }

      @Override
      public IDataResult generate(IDataContext context) throws DataGenerationException, IOException
      {
         return child.generate(context);
      }
      
      @Override
      public IMetaData metadata(boolean includeKey) throws DataGenerationException, IOException
      {
      	return child.metadata(includeKey);
      }

      @Override
      public void cacheUpdated(String cacheid, JSONObject config)
      {
         // A null cacheid follows the default definition; otherwise the two ids must be equal.
         if ((this.cacheid == null && cacheid == null) || (this.cacheid != null && this.cacheid.equals(cacheid)))
         {
            // A lost definition falls back to the settings given at creation; a new one is merged
            // with the local overrides when there are any.
            if (config == null)
            {
               LOG.debug("{} cache definition lost, {} will use default", cacheid == null ? "default" : cacheid, id);
               
               child = new CachedDataDefinition(cacheManager, id, wrapped, cacheConfig, options);
            }
            else
            {
               LOG.debug("{} cache definition available, {} will use it", cacheid == null ? "default" : cacheid, id);
               
               child = new CachedDataDefinition(cacheManager, id, wrapped, overrides == null ? config : override(config, overrides), options);
            }
         }
      }

      @Override
      public void close() throws IOException
      {
         if (child instanceof Closeable)
            ((Closeable)child).close();
         
         cacheProvider.removeCacheUpdateListener(this);
      }
   }
   
   private final CacheProvider cacheProvider;
   private final IDataDefinitionFactory defer;
   
   CachedDataDefinitionFactory(CacheProvider cacheProvider, IDataDefinitionFactory defer)
   {
      this.cacheProvider = cacheProvider;
      this.defer = defer;
   }
   
   @Override
   public IDataGenerator create(String id, JSONObject config) throws JSONException
   {
      JSONObject options = config.optJSONObject("options");
      JSONObject cache = null;
      if (options != null)
      {
         cache = options.optJSONObject("cache");
      }
      
      if (cache == null)
         cache = config.optJSONObject("cache");
      
      IDataGenerator wrapped = defer.create(id, config);

      // A disabled cache returns the delegate's generator as is, before any cache manager is
      // fetched.
      if (cache != null && cache.optBoolean("disable", false))
      {
         return wrapped;
      }
      
      CacheManager cacheManager = cacheProvider.getCacheManagerFactory().getCacheManager();
      
      String cacheid = null;
      JSONObject overrides = null;
      // optString with a null default gives null when id is absent, so only a named definition is
      // looked up, and the local settings are kept as overrides for later updates.
      if (cache != null && (cacheid = cache.optString("id", null)) != null)
      {
         LOG.debug("{} using cache definition from {}", id, cacheid);
         overrides = cache;

         JSONObject cacheDefinition = cacheProvider.getCache(cacheid);
         // When the shared id is unknown, the local settings are used alone, including their id
         // key, which CachedDataDefinition does not read.
         if (cacheDefinition != null)
         {
            cache = override(cacheDefinition, cache);
         }
      }
      
      if (cache == null)
      {
         // If the default is null as well, the caching generator takes the manager's own cache for
         // the id.
         cache = cacheProvider.getDefaultCache();
      }
      
      return new DeferredCachedDataDefinition(cacheManager, id, wrapped, cache, cacheid, overrides, cacheProvider, options);
   }
   
   /**
    * Starts from the shared definition and applies the local overrides (all but "id"); a null value
    * removes the setting. Used at creation and again whenever the shared definition is updated.
    */
   private static JSONObject override(JSONObject cacheDefinition, JSONObject cache)
   {
      // Parsing the text form makes a new object, so the shared definition is never changed.
      // Example: a shared {eternal:false, maxElementsInMemory:200} with local {id:x, eternal:true,
      // maxElementsInMemory:null} gives {eternal:true}.
      JSONObject newCache = new JSONObject(cacheDefinition.toString());
      Iterator iter = cache.keys();
      while (iter.hasNext())
      {
         String key = (String)iter.next();
         if (!"id".equals(key))
         {
            Object value = cache.get(key);
            if (value == JSONObject.NULL)
            {
               LOG.debug("Removing {}", key);
               
               newCache.remove(key);
            }
            else
            {
               LOG.debug("Overriding {} with {}", key, value);
               
               newCache.put(key, value);
            }
         }
      }
      return newCache;
   }
}
