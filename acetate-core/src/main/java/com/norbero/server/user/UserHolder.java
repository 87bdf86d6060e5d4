package com.norbero.server.user;

/**
 * The user the calling thread works for.
 */
public class UserHolder {

	private static final ThreadLocal<User> USER = new ThreadLocal<User>();

	public static User getUser() {
		return USER.get();
	}

	/**
	 * Sets the calling thread's user; null clears it.
	 */
	public static void setUser(User user) {
		if (user == null) {
			USER.remove();
		} else {
			USER.set(user);
		}
	}

}
