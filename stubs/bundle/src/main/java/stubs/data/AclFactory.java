/*
 * Stand-in for the server's ACL factory: an ACL from {"grant":[roles],"deny":[roles]} votes DENY
 * when one of the roles is denied, GRANT when one is granted, else UNDECIDED.
 */
package stubs.data;

import com.norbero.server.acl.IAcl;
import com.norbero.server.acl.IAclFactory;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class AclFactory implements IAclFactory {

	public IAcl createAcl(JSONObject config) {
		final List<Object> grant = list(config.optJSONArray("grant"));
		final List<Object> deny = list(config.optJSONArray("deny"));
		return new IAcl() {
			public Vote vote(String[] roles) {
				for (String role : roles)
					if (deny.contains(role))
						return Vote.DENY;
				for (String role : roles)
					if (grant.contains(role))
						return Vote.GRANT;
				return Vote.UNDECIDED;
			}
		};
	}

	private static List<Object> list(JSONArray array) {
		return array == null ? Collections.emptyList() : array.toList();
	}
}
