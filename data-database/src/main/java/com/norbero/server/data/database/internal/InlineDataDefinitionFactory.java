/*
 * Creates an inline data generator by passing a definition's id and JSON configuration straight to
 * InlineDataDefinition's constructor, which may throw JSONException.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.IDataDefinitionFactory;
import com.norbero.server.data.IDataGenerator;

import org.json.JSONException;
import org.json.JSONObject;

class InlineDataDefinitionFactory implements IDataDefinitionFactory {

	@Override
	public IDataGenerator create(String id, JSONObject config) throws JSONException {

		return new InlineDataDefinition(id, config);
	}

}
