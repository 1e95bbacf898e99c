// Stand-in for the game platform's SDK (a sign-in and billing service that no registry serves).
package com.velrito.efunfunplatformbasesdk.dto;

/**
 * A signed-in player. State "1" is a guest not yet bound to an account.
 */
public class VelritoUser {

	private final String loginId;
	private final String sessionid;
	private final String value;
	private final String state;

	public VelritoUser(String loginId, String sessionid, String value, String state) {
		this.loginId = loginId;
		this.sessionid = sessionid;
		this.value = value;
		this.state = state;
	}

	public String getLoginId() {
		return loginId;
	}

	public String getSessionid() {
		return sessionid;
	}

	/** The login token. */
	public String getValue() {
		return value;
	}

	public String getState() {
		return state;
	}
}
