package com.mivenex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppRun;
import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** The session jobs of the demo app from its start: log in, stay logged in, lock, register, leave. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** The login page sends the name and the encoded password; the main view with its tabs shows. */
	@Test
	public void logIn() {
		MainActivity act = AppRun.start();
		assertEquals("LoginController", Ui.layer(act));
		AppRun.logIn(act, "13800000001", "demo123");
		assertEquals("", Ui.layer(act));
		assertEquals(1, UtilsField.login());
		assertEquals("10001", UtilsField.uid());
		assertFalse(UtilsField.ssk().isEmpty());
		assertEquals(2, UtilsField.devices().size());
		assertTrue(AppRun.last("100011").contains("\"paswd\":\"" + Password.encode("demo123") + "\""));
		assertTrue(AppRun.texts(act.findViewById(R.id.tabbar)).containsAll(Arrays.asList("Home", "Status", "Map")));
	}

	/** A password field set to keep its entry keeps no password; the user name is kept. */
	@Test
	public void keptEntryIsNoPassword() {
		TreeNode paswd = Ui.item("widget.form.login", "paswd");
		paswd.set("type", "texthint");
		paswd.set("input", "password");
		paswd.set("initsave", "paswd");
		AppRun.logIn();
		assertEquals("13800000001", UtilsVar.getString("field.lname"));
		assertEquals("", UtilsVar.getString("field.paswd"));
	}

	/** With lockapp 0 a stored user without a pattern is logged in at the next start, no page. */
	@Test
	public void stayLoggedIn() {
		DbUtil.getInstance().setPattern("");
		UtilsApp.gsAppCfg().set("application.sys.lockapp", "0");
		AppRun.logIn();
		// back twice saves the logged-out state before the process ends
		UtilsField.setLogin(0);
		UtilsField.save();
		AppRun.ctl.pause().stop().destroy();
		// the next process loads the config and the stored user again
		UtilsApp.init();
		UtilsApp.gsAppCfg().set("application.sys.lockapp", "0");
		int n = AppRun.requests();
		MainActivity act = AppRun.start();
		assertEquals("", Ui.layer(act));
		assertEquals(1, UtilsField.login());
		assertEquals("10001", UtilsField.uid());
		assertFalse(AppRun.codes(n).contains("100011"));
	}

	/**
	 * A lock number set on the lock page locks the app on return; only that number opens it, and
	 * the re-login keeps the vehicle's known address (no burst of address queries).
	 */
	@Test
	public void lockNumber() {
		MainActivity act = AppRun.logIn();
		View page = Ui.open("Lock and password");
		Ui.type(page, "4321");
		Ui.tap(page, "Set lock number");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		Ui.home(act);
		Ui.back();
		assertEquals("NumberLock", Ui.layer(act));
		// the number is typed on digits and masked
		assertTrue(AppRun.views(act._login, EditText.class).get(0).getTransformationMethod() instanceof PasswordTransformationMethod);
		Ui.type(act._login, "1111");
		Ui.tap(act._login, "Unlock");
		assertEquals("Wrong lock number", Ui.alert());
		assertEquals("NumberLock", Ui.layer(act));
		assertEquals(0, UtilsField.login());
		Ui.type(act._login, "4321");
		int n = AppRun.requests();
		Ui.tap(act._login, "Unlock");
		assertEquals("", Ui.layer(act));
		assertEquals(1, UtilsField.login());
		assertTrue(AppRun.codes(n).toString(), Collections.frequency(AppRun.codes(n), "201208") <= 1);
	}

	/**
	 * A pattern locks the app on return with the pattern page: a wrong pattern (the account
	 * password too) is refused on the device, the stored one opens it by a silent re-login.
	 */
	@Test
	public void patternLock() {
		try {
			MainActivity act = AppRun.logIn();
			View page = Ui.open("Lock and password");
			Ui.type(page, "", "7-4-1-2-3");
			Ui.tap(page, "Set pattern");
			assertEquals("7-4-1-2-3", UtilsField.pattern());
			Ui.home(act);
			Ui.back();
			assertEquals("DrawLock", Ui.layer(act));
			assertTrue(AppRun.texts(act._login).contains("Sign in instead"));
			int n = AppRun.requests();
			Ui.type(act._login, "demo123");
			Ui.tap(act._login, "Unlock");
			assertEquals("Wrong pattern", Ui.alert());
			assertEquals("DrawLock", Ui.layer(act));
			assertEquals(n, AppRun.requests());
			Ui.type(act._login, "7-4-1-2-3");
			Ui.tap(act._login, "Unlock");
			assertEquals("", Ui.layer(act));
			assertEquals(1, UtilsField.login());
			assertTrue(AppRun.codes(n).contains("100011"));
		} finally {
			DbUtil.getInstance().setPattern("");
		}
	}

	/** A new phone number registers with the sent code; after leaving, its password is reset. */
	@Test
	public void registerAndReset() {
		String phone = "139" + String.format("%08d", System.nanoTime() % 100000000L);
		Ui.item("widget.form.RegisgerController", "paswd").set("initsave", "paswd");
		MainActivity act = AppRun.start();
		Ui.tap(act._login, "Register");
		assertEquals("RegisgerController", Ui.layer(act));
		Ui.type(act._login, phone);
		Ui.tap(act._login, "Send code");
		Ui.type(act._login, phone, AppRun.server.backend.sms.get(phone), "secret1", "secret1");
		Ui.tap(act._login, "Create account");
		assertEquals("", Ui.alert());
		assertEquals("", Ui.layer(act));
		assertEquals(1, UtilsField.login());
		assertEquals(phone, UtilsField.lname());
		assertTrue(AppRun.last("100012").contains("\"lname\":\"" + phone + "\""));
		assertEquals("", UtilsVar.getString("field.paswd"));

		Ui.home(act);
		Ui.back();
		assertEquals("LoginController", Ui.layer(act));
		Ui.tap(act._login, "Forgot password");
		assertEquals("ResetPaswdController", Ui.layer(act));
		Ui.type(act._login, phone);
		Ui.tap(act._login, "Send code");
		Ui.type(act._login, phone, AppRun.server.backend.sms.get(phone), "secret2", "secret2");
		Ui.tap(act._login, "Reset password");
		assertEquals("", Ui.alert());
		assertEquals("", Ui.layer(act));
		assertEquals(1, UtilsField.login());
		assertEquals(phone, UtilsField.lname());
		assertTrue(AppRun.last("100013").contains("\"paswd\":\"" + Password.encode("secret2") + "\""));
	}

	/** The home key logs out and the login page shows on return; one back press shows the exit tip. */
	@Test
	public void logOutAndExit() {
		MainActivity act = AppRun.logIn();
		long before = System.currentTimeMillis();
		Ui.home(act);
		assertEquals(0, UtilsField.login());
		assertTrue(act._leavetime >= before);
		Ui.back();
		assertEquals("LoginController", Ui.layer(act));
		assertEquals("", UtilsField.uid());
		// the second press within 2 s would end the process
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRun.idle(200);
		assertEquals("Press back again to exit", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
	}
}
