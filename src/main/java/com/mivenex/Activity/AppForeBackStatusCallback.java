package com.mivenex.Activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.mivenex.Utils.UtilsField;

/**
 * Counts the app's started activities: with none started the app is in the background. The
 * state is UtilsField.background(), which the timer and the poller read.
 */
public class AppForeBackStatusCallback implements Application.ActivityLifecycleCallbacks {
	private int _started = 0;

	public boolean isBackground() {
		return UtilsField.background();
	}

	/**
	 * A user action proves the app is in the foreground.
	 */
	public void setForeground() {
		UtilsField.setBackground(false);
	}

	@Override
	public synchronized void onActivityStarted(Activity activity) {
		_started++;
		UtilsField.setBackground(false);
	}

	@Override
	public synchronized void onActivityStopped(Activity activity) {
		if (_started > 0)
			_started--;
		if (_started == 0)
			UtilsField.setBackground(true);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
