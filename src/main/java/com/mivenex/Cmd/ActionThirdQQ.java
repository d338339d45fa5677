package com.mivenex.Cmd;

import com.allure.thirdlogin.PlatformType;

/**
 * Shares the web page as "sharewx" does, to QQ.
 */
public class ActionThirdQQ extends ActionThirdWexin {
	@Override
	protected PlatformType platform() {
		return PlatformType.QQ;
	}
}
