package com.norbero.server.script.init.map;

import com.norbero.server.map.IMapEngine;
import com.norbero.server.map.IMapEngineDescription;
import com.norbero.server.map.MapGenerationException;
import com.norbero.server.script.init.IInitProvider;
import com.norbero.server.script.init.IProviderContext;
import com.norbero.server.script.init.ProvisioningException;

import org.osgi.framework.InvalidSyntaxException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider implementation for default map engine names. This exposes the following beans against the names shown below:
 * <ul>
 *   <li><strong>mapengine.[enginename]</strong> - a key/value object instance containing details about the map, defined in {@link Map}. Specifically, there will be
 *   one of these for each registered map engine whose description could be obtained.
 *   </li>
 * </ul>
 * 
 */
public class DefaultMapProvider implements IInitProvider {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultMapProvider.class);
	
	
	/**
	 * {@inheritDoc}
	 */
    public void populate(final IProviderContext context) throws ProvisioningException {
    	
    	// An invalid filter is a provisioning failure for the whole call, while a failure on one
    	// engine only skips that engine.
    	try {
    		// A null filter is passed; a null or empty result adds nothing and is not an error.
    		IMapEngine[] engines = Activator.getDefault().getMapEngines(null);
    		if (engines != null && engines.length > 0) {
    			for (int i = 0; i < engines.length; i++) {
    				String id = engines[i].getId();
    				// The try sits inside the loop so a MapGenerationException from one engine
    				// drops only its bean; the remaining engines are still added.
    				try {
    					IMapEngineDescription mapEngineDescription = engines[i].getMapEngineDescription();
    					Map map = new Map(id, mapEngineDescription);
    					// Each bean is keyed "mapengine." plus the engine id, so an engine with id
    					// "base" is exposed as "mapengine.base".
    					context.add("mapengine." + id, map); //$NON-NLS-1$
    				}
    				catch (MapGenerationException mgex) {
    					LOG.warn("Unable to initialize map engine " + id, mgex);
    				}
    			}
    		}
    	} catch (InvalidSyntaxException isex) {
    		throw new ProvisioningException("Unable to find map engines", isex);
    	}
    }
    
    /**
     * A simple mapping class mapping the map engine identifier to the description.
     */
    public static class Map {
    	
    	private final String id;
    	private final IMapEngineDescription description;
    	
    	/**
    	 * Package-private, so instances are built here rather than by script code.
    	 */
    	Map(String id, IMapEngineDescription description) {
    		this.id = id;
    		this.description = description;
    	}
    	
    	public String getId() {
    		return this.id;
    	}
    	
    	public IMapEngineDescription getDescription() {
    		return this.description;
    	}
   
    }

}
