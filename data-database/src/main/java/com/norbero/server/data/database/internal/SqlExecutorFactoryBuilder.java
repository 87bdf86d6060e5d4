/*
 * Static factory that builds a SqlExecutorFactory from a bundle context, an id and a JSON
 * configuration, which must contain a datasource string.
 */
package com.norbero.server.data.database.internal;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

class SqlExecutorFactoryBuilder 
{
	/**
	 * Private, so the class is never instantiated.
	 */
	private SqlExecutorFactoryBuilder() {			
	}

	public static ISqlExecutorFactory create(BundleContext bundleContext, String uniqueid, JSONObject config) throws JSONException {
		return new SqlExecutorFactory(bundleContext, uniqueid, config);
	}

}
