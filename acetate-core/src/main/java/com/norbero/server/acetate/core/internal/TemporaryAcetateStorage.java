package com.norbero.server.acetate.core.internal;

import com.norbero.server.acetate.IAcetateStorage;
import com.norbero.server.user.Storage;
import com.norbero.server.user.User;
import com.norbero.server.user.UserHolder;

/**
 * Acetates kept in the current user's low-durability storage, for the TEMPORARY visibility.
 */
public class TemporaryAcetateStorage extends BaseAcetateStorage implements IAcetateStorage {

	@Override
	protected Storage getStorage() {
		User user = UserHolder.getUser();
		return user.getStorage(User.StorageDurability.Low);		
	}

}
