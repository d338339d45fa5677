// Stand-in for allure thirdlogin's PlatformType: the social platform a share goes to.
package com.allure.thirdlogin;

public enum PlatformType {
	WEIXIN, QQ
}
