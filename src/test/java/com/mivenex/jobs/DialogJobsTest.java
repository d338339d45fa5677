package com.mivenex.jobs;

import static com.mivenex.jobs.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.karics.library.zxing.android.CaptureActivity;
import com.mivenex.AppRun;
import com.mivenex.Utils.UtilsApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Issue 12, jobs 3 to 5: dialogs, the verification code and scanning. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** Toast, alert, confirm and confirm2: OK runs the follow-up, cancel does not; an alert can close the page. */
	@Test
	public void dialogs() {
		AppRun.logIn();
		open("Dialogs and fields");
		tap("Toast");
		assertEquals("Hello from the demo", ShadowToast.getTextOfLatestToast());
		tap("Alert");
		assertEquals("This is an alert", alert());
		ok();
		ShadowToast.reset();
		tap("Confirm");
		assertEquals("Continue?", alert());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, ShadowToast.shownToastCount());
		tap("Confirm 2");
		assertEquals("No", ((android.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Confirmed", ShadowToast.getTextOfLatestToast());
		tap("Alert, close");
		assertTrue(AppRun.texts(root()).contains("Dialogs and fields"));
		ok();
		assertTrue(AppRun.texts(root()).toString(), !AppRun.texts(root()).contains("Dialogs and fields"));
	}

	/** Send code asks the server and counts down; clicks wait; a refused send clears the countdown. */
	@Test
	public void verificationCode() throws Exception {
		AppRun.start();
		tap("Register");
		int m = AppRun.received("100021").size();
		tap("Send code");
		assertEquals("Bad request", alert());
		ok();
		assertEquals(m + 1, AppRun.received("100021").size());
		assertTrue(AppRun.texts(root()).contains("Send code"));
		type("Phone", "13900000001");
		tap("Send code");
		AppRun.until(() -> AppRun.texts(root()).contains("60"));
		assertEquals(m + 2, AppRun.received("100021").size());
		assertTrue(AppRun.received("100021").get(m + 1).contains("\"lname\":\"13900000001\""));
		assertTrue(AppRun.texts(root()).toString(), AppRun.texts(root()).contains("60"));
		Thread.sleep(2100); // the countdown runs on the wall clock
		AppRun.idle(1000);
		int code = AppRun.texts(root()).indexOf("Verification code");
		String left = AppRun.texts(root()).get(code + 1);
		assertTrue(left, left.equals("58") || left.equals("57"));
		tap(left);
		assertEquals(m + 2, AppRun.received("100021").size());
	}

	/** The scan widget and the scan action take the text the scan activity returns. */
	@Test
	public void scanIntoField() {
		UtilsApp.gsSwap().set("scan.code", "");
		AppRun.logIn();
		open("Dialogs and fields");
		tap("Scan");
		scanned("LSCAN0000001");
		assertEquals("LSCAN0000001", field("Code").getText().toString());
		tap("<");
		tap("Menu");
		tap("Scan code");
		scanned(null);
		assertEquals("", UtilsApp.gsSwap().get("scan.code"));
		tap("Menu");
		tap("Scan code");
		scanned("VIN777");
		assertEquals("VIN777", UtilsApp.gsSwap().get("scan.code"));
	}

	// The camera activity started for a result answers with the text (null: the user backs out).
	private static void scanned(String text) {
		ShadowActivity sa = shadowOf(AppRun.ctl.get());
		ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		sa.receiveResult(started.intent, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				text == null ? null : new Intent().putExtra(CaptureActivity.DECODED_CONTENT_KEY, text));
		AppRun.idle(500);
	}
}
