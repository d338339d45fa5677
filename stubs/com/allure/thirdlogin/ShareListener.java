// Stand-in for allure thirdlogin's share listener: how a share ends.
package com.allure.thirdlogin;

public interface ShareListener {

	void onComplete(PlatformType type);

	void onError(PlatformType type, String message);

	void onCancel(PlatformType type);
}
