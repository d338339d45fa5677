// Stand-in for allure thirdlogin's PlatformConfig: keeps the app ids of the sign-in/share platforms.
package com.allure.thirdlogin;

public class PlatformConfig {

	private static String sQQ = "";
	private static String sWeixin = "";

	public static void setQQ(String appId) {
		sQQ = appId;
	}

	public static void setWeixin(String appId) {
		sWeixin = appId;
	}

	static String getAppId(PlatformType type) {
		return type == PlatformType.WEIXIN ? sWeixin : sQQ;
	}
}
