/*
 * Maps each visibility to one of four storages, created once per manager and reused for every
 * request.
 */
package com.norbero.server.acetate.core.internal;

import com.norbero.server.acetate.IAcetateManager;
import com.norbero.server.acetate.IAcetateStorage;

public class AcetateManager implements IAcetateManager {
	private final IAcetateStorage[] acetatesStorages;
	
	public AcetateManager() {
		// The array order matters: index 0 is public, 1 is permenant, 2 is session and 3 is
		// temporary. The getter below picks by these indexes.
		acetatesStorages = new IAcetateStorage[] { new PublicAcetateStorage(),  new PermenantAcetateStorage(), new SessionAcetateStorage(), new TemporaryAcetateStorage() };  
	}

	public IAcetateStorage getAcetateStorage(Visibility visibility) {
		if (visibility == Visibility.SESSION) {
			return acetatesStorages[2];
		}
		else if (visibility == Visibility.PERMENANT) {
			return acetatesStorages[1];
		}
		else if (visibility == Visibility.PUBLIC) {
			return acetatesStorages[0];
		}
		else if (visibility == Visibility.TEMPORARY) {
			return acetatesStorages[3];
		}
		else {
			return acetatesStorages[2];
		}
	}

}
