package com.norbero.server.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes a data generator from a definition's JSON.
 */
public interface IDataDefinitionFactory
{
	IDataGenerator create(String id, JSONObject config) throws JSONException;
}
