/*
 * Keeps JSON cache settings by id plus one default, and notifies registered listeners whenever a
 * setting is set, updated or deleted. The nested CacheManagerFactory lazily builds one shared
 * ehcache CacheManager from the bundled cache.xml, with its disk store pointed at the given
 * location. shutdown releases that manager.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.database.Activator;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.DiskStoreConfiguration;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheProvider
{
	public static class CacheManagerFactory 
	{
		private final Logger LOG=LoggerFactory.getLogger(CacheManagerFactory.class);
		
		private final File location;
		/**
		 * Null until the first getCacheManager call and again after shutdown, after which the next
		 * call builds a new manager.
		 */
		private CacheManager cacheManager=null;
		
		CacheManagerFactory(File location)
		{
			this.location=location;
		}
		
		synchronized void shutdown()
		{
			if (cacheManager!=null)
			{
				cacheManager.shutdown();
				cacheManager=null;
			}
		}
		
		/**
		 * Synchronized so that concurrent first calls build only one manager.
		 */
		synchronized CacheManager getCacheManager()
		{
			if (cacheManager==null)
			{
	            if (location==null)
	            {
	            	// Without a location no disk store path can be set, so no manager is built and
	            	// every call returns null.
	            	return null;
	            }
	            
	            LOG.debug("Loading cache.xml");
	            // Resolved relative to the Activator class; if the resource is absent, the
	            // no-argument parseConfiguration is used instead.
	            InputStream configStream=Activator.class.getResourceAsStream("cache.xml");
	            
	            LOG.debug("Loaded cache.xml: {}",configStream);
	            
	            Configuration configuration;

	            if (configStream==null)
	            {
	                LOG.debug("Parsing empty configuration");
	                configuration=ConfigurationFactory.parseConfiguration();
	            }
	            else
	            {
	                LOG.debug("Parsing configuration");
	                configuration=ConfigurationFactory.parseConfiguration(configStream);
	            }
	            LOG.debug("Configuration parsed");
	            
	            DiskStoreConfiguration diskStoreConfiguration=configuration.getDiskStoreConfiguration();
	            // A disk store is added when the configuration declares none, so the path below is
	            // always applied.
	            if (diskStoreConfiguration==null)
	            {
	                diskStoreConfiguration=new DiskStoreConfiguration();
	                configuration.addDiskStore(diskStoreConfiguration);
	            }
	            LOG.debug("Cache location set to {}",location.getAbsoluteFile());
	            diskStoreConfiguration.setPath(location.getAbsolutePath());
	            cacheManager=new CacheManager(configuration);
			}
			
			return cacheManager;
		}
	}
	
	public interface CacheUpdateListener
	{
		/**
		 * id is null for the default setting, and config is null when the setting with that id was
		 * deleted.
		 */
		void cacheUpdated(String id,JSONObject config);
	}
	
	private final CacheManagerFactory cacheManagerFactory;
	private final HashMap<String,JSONObject> caches=new HashMap<String, JSONObject>();
	private JSONObject defaultConfig=null;
	private List<CacheUpdateListener> cacheUpdateListeners=new ArrayList<CacheUpdateListener>();
	
	public CacheProvider(File location)
	{
		cacheManagerFactory=new CacheManagerFactory(location);
	}
	
	public void shutdown()
	{
		cacheManagerFactory.shutdown();
	}

	public CacheManagerFactory getCacheManagerFactory()
	{
		return cacheManagerFactory;
	}
	
	public JSONObject getCache(String id)
	{
		return caches.get(id);
	}

	public void setDefaultCache(JSONObject config)
	{
		defaultConfig=config;
		fireCacheUpdateEvent(null, config);
	}

	public JSONObject getDefaultCache()
	{
		return defaultConfig;
	}

	public void updateCache(String id,JSONObject config)
	{
		caches.put(id,config);
		fireCacheUpdateEvent(id, config);
	}
	
	public void deleteCache(String id)
	{
		caches.remove(id);
		fireCacheUpdateEvent(id, null);
	}
	
	public void addCacheUpdateListener(CacheUpdateListener listener)
	{
		cacheUpdateListeners.add(listener);
	}
	
	public void removeCacheUpdateListener(CacheUpdateListener listener)
	{
		cacheUpdateListeners.remove(listener);
	}

	private void fireCacheUpdateEvent(String id,JSONObject config)
	{
		// Iterates over a copy so a listener may add or remove listeners while being notified
		// without a ConcurrentModificationException.
		List<CacheUpdateListener> listeners=new ArrayList<CacheUpdateListener>(cacheUpdateListeners);
		for(CacheUpdateListener listener : listeners)
		{
			listener.cacheUpdated(id, config);
		}
	}
}
