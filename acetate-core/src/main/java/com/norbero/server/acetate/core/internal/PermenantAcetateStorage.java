/*
 * Keeps acetates in the high-durability storage of whichever user UserHolder returns at each call;
 * the manager uses it for the permenant visibility.
 */
package com.norbero.server.acetate.core.internal;

import com.norbero.server.acetate.IAcetateStorage;
import com.norbero.server.user.Storage;
import com.norbero.server.user.User;
import com.norbero.server.user.UserHolder;

public class PermenantAcetateStorage extends BaseAcetateStorage implements IAcetateStorage {

	@Override
	protected Storage getStorage() {
		User user = UserHolder.getUser();
		return user.getStorage(User.StorageDurability.High);		
	}

}
