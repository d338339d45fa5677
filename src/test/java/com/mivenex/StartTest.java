package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.mivenex.Activity.MainActivity;
import com.mivenex.core.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** The app starts through its loading screen to the main view and shows the login page. */
	@Test
	public void startShowsLoginPage() {
		MainActivity act = AppRun.start();
		View login = act.findViewById(R.id.login);
		assertEquals(View.VISIBLE, login.getVisibility());
		List<String> texts = AppRun.texts(login);
		assertTrue(texts.toString(), texts.contains("User name"));
		assertTrue(texts.toString(), texts.contains("Password"));
		assertTrue(texts.toString(), texts.contains("Log in"));
		assertEquals(2, AppRun.views(login, EditText.class).size());
		// the main view behind it has its tab pages
		assertTrue(act.findViewById(R.id.tabbar) != null);
	}
}
