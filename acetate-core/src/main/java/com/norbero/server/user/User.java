package com.norbero.server.user;

/**
 * A user of the server with one storage per durability: High lasts beyond the session, Medium for
 * the session, Low for a request.
 */
public class User {

	public enum StorageDurability { High, Medium, Low }

	private final Storage[] storages = { new Storage(), new Storage(), new Storage() };

	public Storage getStorage(StorageDurability durability) {
		return storages[durability.ordinal()];
	}

}
