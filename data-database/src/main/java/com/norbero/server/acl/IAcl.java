package com.norbero.server.acl;

/**
 * An access control list voting on a set of roles.
 */
public interface IAcl
{
	enum Vote
	{
		GRANT,
		DENY,
		UNDECIDED
	}

	Vote vote(String[] roles);
}
