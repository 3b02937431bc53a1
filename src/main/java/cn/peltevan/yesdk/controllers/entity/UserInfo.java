package cn.peltevan.yesdk.controllers.entity;

/**
 * The logged-in user as the game sees it: the platform's login token.
 */
public class UserInfo {
	private String platformToken;

	public String getPlatformToken() { return platformToken; }
	public void setPlatformToken(String platformToken) { this.platformToken = platformToken; }
}
