package cn.peltevan.yesdk.controllers.entity;

/**
 * The player's game role; pay sends its server name.
 */
public class RoleInfo {
	private String serverName;

	public String getServerName() { return serverName; }
	public void setServerName(String serverName) { this.serverName = serverName; }
}
