// Stand-in for the game platform's SDK (a sign-in and billing service that no registry serves).
package com.velrito.efunfunplatformbasesdk.dto;

/**
 * The game server a player is on.
 */
public class VelritoServerInfo {

	private String serverid;
	private String name;
	private String address;

	public String getServerid() {
		return serverid;
	}

	public void setServerid(String serverid) {
		this.serverid = serverid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}
}
