package com.mivenex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.allure.thirdlogin.PlatformConfig;
import com.allure.thirdlogin.PlatformType;
import com.mivenex.Activity.MainActivity;
import com.mivenex.AppRun;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;
import com.mivenex.payment.WXPayUtil;
import com.tencent.bugly.beta.Beta;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;

/** Issue 17, jobs 1-4: payment, sharing and third-party set-up, push, crash reporting. */
@RunWith(RobolectricTestRunner.class)
public class PayShareJobsTest {
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** The tip bar's text, "" when it is hidden. */
	static String tip(MainActivity act) {
		return act._tips.getVisibility() == View.VISIBLE ? act._tips.getText().toString() : "";
	}

	/** The pay page shows the order; Pay orders it and the pay stand-in's "unpaid" is told; the check asks the server. */
	@Test
	public void payPageOrdersPaysAndChecks() {
		MainActivity act = AppRun.logIn();
		int orders = AppRun.received("207001").size(), checks = AppRun.received("207002").size();
		Ui.open("Payment");
		List<String> texts = AppRun.texts(Ui.root());
		assertTrue(texts.toString(), texts.contains("Service, one year") && texts.contains("1.00 CNY"));
		int exp = AppRun.received("201205").size();
		Ui.tap("Pay");
		AppRun.idle(1000);
		List<String> sent = AppRun.received("207001");
		assertEquals(orders + 1, sent.size());
		assertTrue(sent.get(orders), sent.get(orders).contains("\"amount\":\"100\""));
		assertEquals("Not paid pay service not reachable", tip(act));
		// the pay jump was consumed once: the expiry is asked once, a later check shows nothing new
		assertEquals(0, UtilsVar.payJump());
		assertEquals(exp + 1, AppRun.received("201205").size());
		act._tips.setText("");
		act.checkLogin(false);
		AppRun.idle(500);
		assertEquals("", act._tips.getText().toString());
		Ui.tap("Check payment");
		AppRun.idle(1000);
		String order = UtilsApp.gsTxnCache().get("payorder.order_id");
		assertFalse(order.isEmpty());
		assertTrue(AppRun.received("207002").get(checks).contains("\"order_id\":\"" + order + "\""));
		assertEquals("Not paid", tip(act));
	}

	/** A paid answer (set by this test, never by the app) is told once and asks for the new expiry. */
	@Test
	public void paidResultIsToldOnce() {
		MainActivity act = AppRun.logIn();
		int exp = AppRun.received("201205").size();
		WXPayUtil.RECEIVER.onPayResult(true, "");
		AppRun.idle(1000);
		assertEquals("Paid", tip(act));
		assertEquals(exp + 1, AppRun.received("201205").size());
		// while the login page shows, the jump waits for the login
		UtilsVar.setPayJump("1");
		act.findViewById(R.id.login).setVisibility(View.VISIBLE);
		act.checkLogin(false);
		assertEquals(1, UtilsVar.payJump());
	}

	/** Both menu shares and the web page's share reach the share stand-in, whose answer the listener tells. */
	@Test
	public void sharesReachTheShareService() {
		MainActivity act = AppRun.logIn();
		AppRun.idle(4000); // initThird runs 5 s after the start
		Ui.run("actions.third.sharewx");
		assertEquals("Sharing failed\nshare of https://example.com/demo failed: service not reachable", tip(act));
		act._tips.setText("");
		Ui.run("actions.third.shareqq");
		assertEquals("Sharing failed\nshare of https://example.com/demo failed: service not reachable", tip(act));
		Ui.open("Web page");
		WebView web = AppRun.views(Ui.root(), WebView.class).get(0);
		ConfigActivity wx = (ConfigActivity) shadowOf(web).getJavascriptInterface("wx");
		wx.actionFromJsWecharShare("Demo", "Shared from the demo app", "https://example.com/page");
		AppRun.idle(500);
		assertEquals("Sharing failed\nshare of https://example.com/page failed: service not reachable", tip(act));
	}

	/** initThird sets up a platform only when its app id is set: WeChat with the demo's id, QQ (no id) not. */
	@Test
	public void thirdPartyNeedsItsAppId() throws Exception {
		PlatformConfig.setQQ("");
		PlatformConfig.setWeixin("");
		UtilsApp.gsAppCfg().set("application.third.qq.appid", "");
		MyApplication.getInstance().loadThird();
		// the ids the app handed to the sign-in/share library
		Method id = PlatformConfig.class.getDeclaredMethod("getAppId", PlatformType.class);
		id.setAccessible(true);
		assertEquals("", id.invoke(null, PlatformType.QQ));
		assertEquals("demo-weixin", id.invoke(null, PlatformType.WEIXIN));
	}

	/** Push registers at start and the push action sends the device's token to the server. */
	@Test
	public void pushTokenGoesToServer() {
		MainActivity act = AppRun.logIn();
		AppRun.idle(4000);
		String token = act.getSharedPreferences("tpush", 0).getString("token", "");
		assertFalse(token.isEmpty());
		assertEquals(token, UtilsVar.getString("push.token"));
		int n = AppRun.received("208001").size();
		Ui.open("Vehicle commands");
		Ui.tap("Push");
		AppRun.idle(1000);
		assertEquals(n + 1, AppRun.received("208001").size());
		assertTrue(AppRun.received("208001").get(n).contains("\"token\":\"" + token + "\""));
	}

	/**
	 * Bugly is set up only with an app id (the demo has none). The set-up with an id is left
	 * untested: the real library would then try to reach its servers outside this machine.
	 */
	@Test
	public void buglyOnceAndOnlyWithAppId() {
		AppRun.start();
		MyApplication.initbugly = false;
		int acts = Beta.canShowUpgradeActs.size();
		AppRun.idle(3000);
		assertTrue(MyApplication.initbugly);
		assertEquals(acts, Beta.canShowUpgradeActs.size());
	}
}
