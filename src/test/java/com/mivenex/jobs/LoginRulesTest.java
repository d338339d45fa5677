package com.mivenex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppRun;
import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The rules the session jobs rest on: which page checkLogin shows, the page checks, re-login. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	// checkLogin on a hidden login layer, logged out; the page it shows
	private static String check(MainActivity act) {
		act._login.setVisibility(View.GONE);
		UtilsField.setLogin(0);
		act.checkLogin(false);
		AppRun.idle(300);
		return Ui.layer(act);
	}

	@Test
	public void checkLoginPicksThePage() {
		MainActivity act = AppRun.logIn();
		try {
			// lockapp 0: a stored user with a pattern gets the pattern page, without one no page
			UtilsApp.gsAppCfg().set("application.sys.lockapp", "0");
			DbUtil.getInstance().setPattern("P");
			assertEquals("DrawLock", check(act));
			DbUtil.getInstance().setPattern("");
			assertEquals("", check(act));
			assertEquals(1, UtilsField.login());

			// lockapp 1: the lock mode with its stored value decides, else the login page
			UtilsApp.gsAppCfg().set("application.sys.lockapp", "1");
			assertEquals("", Ui.layer(act));
			assertTrue(act.checkLogin(false));
			UtilsVar.setString("field.lockmode", "1");
			assertEquals("LoginController", check(act));
			DbUtil.getInstance().setPattern("P");
			assertEquals("DrawLock", check(act));
			UtilsVar.setString("field.lockmode", "2");
			UtilsVar.setString("field.locknumber", "77");
			assertEquals("NumberLock", check(act));
			UtilsVar.setString("field.locknumber", "");
			assertEquals("LoginController", check(act));

			// lockapp 0 with no stored user: the login page
			UtilsApp.gsAppCfg().set("application.sys.lockapp", "0");
			assertEquals("", UtilsField.uid());
			assertEquals("LoginController", check(act));
		} finally {
			DbUtil.getInstance().setPattern("");
			UtilsApp.gsAppCfg().set("application.sys.lockapp", "1");
		}
	}

	@Test
	public void loginPageChecksItsFields() {
		MainActivity act = AppRun.start();
		int n = AppRun.requests();
		AppRun.logIn(act, "13800000001", "");
		assertEquals("Please enter user name and password", Ui.alert());
		assertEquals(Collections.emptyList(), AppRun.codes(n));
		AppRun.logIn(act, "13800000001", "demo999");
		assertEquals("Wrong login name or password", Ui.alert());
		assertEquals(Arrays.asList("100011"), AppRun.codes(n));
		assertEquals("LoginController", Ui.layer(act));
		assertEquals(0, UtilsField.login());
	}

	@Test
	public void registerAndResetPagesCheckTheirFields() {
		MainActivity act = AppRun.start();
		int n = AppRun.requests();
		Ui.tap(act._login, "Register");
		Ui.type(act._login, "13900000000", "", "pw1", "pw1");
		Ui.tap(act._login, "Create account");
		assertEquals("Please fill in every field", Ui.alert());
		Ui.type(act._login, "139-x", "123456", "pw1", "pw1");
		Ui.tap(act._login, "Create account");
		assertEquals("Please enter a valid phone number", Ui.alert());
		Ui.type(act._login, "13900000000", "123456", "pw1", "pw2");
		Ui.tap(act._login, "Create account");
		assertEquals("The passwords differ", Ui.alert());
		assertEquals(Collections.emptyList(), AppRun.codes(n));

		// the code goes to the typed number once; the button counts down and takes no second tap
		Ui.tap(act._login, "Send code");
		assertEquals(Arrays.asList("100021"), AppRun.codes(n));
		assertTrue(AppRun.last("100021").contains("\"lname\":\"13900000000\""));
		Button send = null;
		for (Button b : AppRun.views(act._login, Button.class))
			if (b.getText().toString().matches("\\d+"))
				send = b;
		assertEquals("60", send.getText().toString());
		send.performClick();
		AppRun.idle(500);
		assertEquals(1, AppRun.codes(n).size());

		// the title bar's back goes to the login page, from either page
		Ui.tap(act._login, "<");
		assertEquals("LoginController", Ui.layer(act));
		Ui.tap(act._login, "Forgot password");
		Ui.type(act._login, "13900000000", "123456", "pw1", "pw2");
		Ui.tap(act._login, "Reset password");
		assertEquals("The passwords differ", Ui.alert());
		Ui.tap(act._login, "<");
		assertEquals("LoginController", Ui.layer(act));
		assertEquals(1, AppRun.codes(n).size());
	}

	@Test
	public void expiredSessionLogsInAgain() {
		MainActivity act = AppRun.logIn();
		View home = act.findViewById(R.id.main);
		// the server no longer knows the session key
		UtilsField.setSsk("0123456789ABCDEF0123456789ABCDEF");
		int n = AppRun.requests();
		Ui.tap(home, "Lock");
		assertEquals("Session expired, signing in again", Ui.alert());
		assertEquals("", UtilsField.ssk());
		// the next request logs in with the stored name and password instead
		Ui.tap(home, "Lock");
		Ui.ok();
		assertEquals("303096", AppRun.codes(n).get(0));
		assertTrue(AppRun.codes(n).contains("100011"));
		assertTrue(AppRun.last("100011").contains("\"lname\":\"13800000001\",\"paswd\":\"" + Password.encode("demo123") + "\""));
		assertFalse(UtilsField.ssk().isEmpty());
		assertEquals(1, UtilsField.login());
		n = AppRun.requests();
		Ui.tap(home, "Lock");
		assertEquals("", Ui.alert());
		assertTrue(AppRun.codes(n).contains("303096"));
	}

	/** The lock page's trial pages open on the value just set (the wrong ones: LoginJobsTest). */
	@Test
	public void unlockPagesOfTheLockPage() {
		try {
			MainActivity act = AppRun.logIn();
			View page = Ui.open("Lock and password");
			Ui.type(page, "2468");
			Ui.tap(page, "Set lock number");
			Ui.tap(page, "Try the number lock");
			assertEquals("UnLockNumberController", Ui.layer(act));
			Ui.type(act._login, "2468");
			Ui.tap(act._login, "Unlock");
			assertEquals("", Ui.layer(act));

			page = Ui.open("Lock and password");
			Ui.type(page, "", "7-4-1-2-3");
			Ui.tap(page, "Set pattern");
			Ui.tap(page, "Try the pattern lock");
			assertEquals("UnLockController", Ui.layer(act));
			Ui.type(act._login, "7-4-1-2-3");
			Ui.tap(act._login, "Unlock");
			assertEquals("", Ui.layer(act));
			assertEquals(1, UtilsField.login());
		} finally {
			DbUtil.getInstance().setPattern("");
		}
	}
}
