package com.norbero.server.acl;

import org.json.JSONObject;

/**
 * Makes an access control list from its JSON.
 */
public interface IAclFactory
{
	IAcl createAcl(JSONObject config);
}
