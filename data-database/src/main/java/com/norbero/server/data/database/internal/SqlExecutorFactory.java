/*
 * Reads a required datasource name and optional options from JSON once, then builds a new
 * OsgiSqlExecutor on every create call from the same bundle context, id, datasource and options
 * map.
 */
package com.norbero.server.data.database.internal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

class SqlExecutorFactory implements ISqlExecutorFactory
{
	private final BundleContext bundleContext;
	private final String uniqueid;
	private final String datasource;
	private final Map<String, Object> options;
	
	SqlExecutorFactory(BundleContext bundleContext, String uniqueid, JSONObject config) throws JSONException {
		this.bundleContext = bundleContext;
		this.uniqueid = uniqueid;
		
		datasource = config.getString("datasource");
		// Options must be a JSON object, whose entries are copied into a HashMap; any other value,
		// or no entry at all, leaves options null, and create passes that null on.
		Object rawOptions = config.opt("options");
		if (rawOptions != null) {
			if (rawOptions instanceof JSONObject) {
				
				Map<String, Object> optionMap = new HashMap<String, Object>();
				JSONObject optionsObject = (JSONObject)rawOptions;
				for (Iterator<String> iter = optionsObject.keys(); iter.hasNext();) {
					String key = iter.next();
					
					Object value = optionsObject.get(key);
					optionMap.put(key, value);
				}
				this.options = optionMap;
			}
			else {
				this.options = null;
			}
		}
		else {
			this.options = null;
		}
	}
	
	@Override
	public ISqlExecutor create() {
		return new OsgiSqlExecutor(bundleContext, uniqueid, datasource, options);
	}

}
