/*
 * Static entry point that builds a SqlBuilderFactory from a JSON configuration; the private
 * constructor prevents instances.
 */
package com.norbero.server.data.database.internal;

import org.json.JSONException;
import org.json.JSONObject;

class SqlBuilderFactoryBuilder 
{
	private SqlBuilderFactoryBuilder() {			
	}

	public static ISqlBuilderFactory create(JSONObject config) throws JSONException {
		return new SqlBuilderFactory(config);
	}

}
