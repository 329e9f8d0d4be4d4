/*
 * Holds one user's login name and session start time; a null start time marks the user as not
 * connected.
 */
package com.im.df.api.support;

import java.util.Date;

/**
 * Information about a user login.
 */
public final class DFUserLoginInfo {

	private final String username;
	private final Date sessionStartedTime;

	public DFUserLoginInfo(String username, Date sessionStartedTime) {
		this.username = username;
		this.sessionStartedTime = sessionStartedTime;
	}

	public String getUsername() {
		return this.username;
	}

	public boolean isConnected() {
		return this.sessionStartedTime != null;
	}

	/** @return may be null */
	public Date getSessionStartedTime() {
		// A copy is returned so callers cannot change the stored time.
		return this.sessionStartedTime==null ? null : new Date(this.sessionStartedTime.getTime());
	}

	@Override
	public String toString() {
		return "Login[" + username + ", logged in at " + sessionStartedTime + "]";
	}
}
