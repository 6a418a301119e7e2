/*
 * Plain record of a muted user: numeric id, screen name and its muted_until value.
 */
package com.braratra.misc;

public class MutedUser {

	public long id;
	public String screen_name;
	public long muted_until;

	public MutedUser(long id, String screen_name, long muted_until) {
		this.id = id;
		this.screen_name = screen_name;
		this.muted_until = muted_until;
	}

}
