/*
 * Robolectric tests that run app actions (sound, vibration, voice input, dial, web link, avatar
 * change, file pick, log upload) and check what the Android shadows recorded. Activity starts are
 * read from ShadowActivity's queues, and the other app's answer is fed back with receiveResult,
 * the same path a real reply takes into the app. started drains that queue and keeps the last
 * entry with a given action, which skips the permission requests the app starts along the way.
 * Uploads are checked through the server's received requests, counting those made before the
 * action and expecting exactly one more.
 */
package com.mivenex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppRun;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import evan.wang.ClipImageActivity;
import evan.wang.view.CircleImageView;

/** Issue 17, jobs 5-6: sounds, vibration, speech, phone, web link, avatar, file pick and log. */
@RunWith(RobolectricTestRunner.class)
public class MediaAvatarJobsTest {
	/**
	 * One server for all tests in the class.
	 */
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** The greeting plays at start, the sound action plays it again, a missing sound plays nothing; vibrate vibrates. */
	@Test
	public void soundsAndVibration() {
		// Shadows of every MediaPlayer the app creates, in creation order.
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every data source reports a 150 ms duration with no preparation delay, so players can
		// prepare, play and finish.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(150, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		MainActivity act = AppRun.logIn();
		AppRun.idle(4000); // the greeting comes 5 s after the start
		// The expected source is an android.resource URI built from the package name and the raw
		// resource id.
		DataSource sound = DataSource.toDataSource("android.resource://" + act.getPackageName() + "/" + R.raw.fob_sound2);
		assertEquals(1, players.size());
		assertEquals(sound, players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // played once, released
		Ui.open("Vehicle commands");
		Ui.tap("Sound");
		assertEquals(2, players.size());
		assertEquals(sound, players.get(1).getDataSource());
		// Pointing the sound action at a name with no resource means no further player is created.
		UtilsApp.gsAppCfg().set("actions.device.audio.sound", "no_such_sound");
		Ui.tap("Sound");
		assertEquals(2, players.size());
		Ui.tap("Vibrate");
		Vibrator vib = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
		// The vibrate action asks for 300 ms.
		assertEquals(300, shadowOf(vib).getMilliseconds());
	}

	/** The voice button runs speech recognition; the text goes where application.voice.action puts it. */
	@Test
	public void voiceTextGoesWhereTheConfigSays() {
		com.mivenex.speech.SpeechRecognizer.destory(); // as the app's pause does; the recognizer is static
		MainActivity act = AppRun.logIn();
		// Erased so the final assert sees only the value this run writes.
		UtilsApp.gsSwap().erase("voice");
		// Base time for the synthetic touch events; later events are offsets from it.
		long t = SystemClock.uptimeMillis();
		// the voice tab item starts a recognition, then the home page's voice button does
		View item = (View) AppRun.views(Ui.root(), TextView.class).stream()
				.filter(v -> v.getText().toString().equals("Voice")).findFirst().get().getParent();
		// Pressing the voice tab item starts a recognition with the speech action.
		item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		SpeechRecognizer rec = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(rec).getLastRecognizerIntent().getAction());
		item.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 5, 5, 0));
		// The first ImageButton in the window is taken as the home page's voice button.
		ImageButton voice = AppRun.views(Ui.root(), ImageButton.class).get(0);
		voice.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_DOWN, 5, 5, 0));
		voice.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 5, 5, 0));
		// The second recognition uses the same recognizer object as the first.
		assertEquals(rec, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		Bundle results = new Bundle();
		ArrayList<String> texts = new ArrayList<String>();
		texts.add("open the trunk");
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, texts);
		// The results reach the app, which shows the text in a dialog's edit field.
		shadowOf(rec).triggerOnResults(results);
		AppRun.idle(500);
		EditText text = AppRun.views(Ui.dialog().getWindow().getDecorView(), EditText.class).get(0);
		assertEquals("open the trunk", text.getText().toString());
		// Confirming stores the text under "voice" in the swap store.
		Ui.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("open the trunk", UtilsApp.gsSwap().get("voice"));
	}

	/** The service call dials its number and the website item opens its page. */
	@Test
	public void callAndOpenLink() {
		MainActivity act = AppRun.logIn();
		while (shadowOf(act).getNextStartedActivity() != null) ; // permission requests of the start
		// Ui.run runs the action named by its config key.
		Ui.run("actions.third.callphone");
		Intent dial = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// A dial intent with a tel: URI holding the configured number.
		assertEquals("tel:10086", dial.getDataString());
		Ui.run("actions.third.openurl");
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/", view.getDataString());
	}

	/**
	 * The drawer's avatar, centred, stays centred when the window resizes; pick from the album,
	 * crop, upload as actions.file.205201, show the new one.
	 */
	@Test
	public void avatarIsPickedCroppedSentAndShown() throws Exception {
		// Set before logging in so the drawer is built with the avatar vertically centred.
		Ui.item("widget.drawer", "avatar").set("valign", "center");
		MainActivity act = AppRun.logIn();
		// A 48 by 32 PNG in the cache; the image that later arrives is 32 px wide, so the asserts
		// check the cropped result rather than the photo.
		File photo = new File(act.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Uploads already received, so exactly one more is expected.
		int n = AppRun.received("205201").size();
		act.openMenu();
		AppRun.idle(1000);
		CircleImageView avatar = AppRun.views(Ui.root(), CircleImageView.class).get(0);
		act.onResize();
		MarginLayoutParams lp = (MarginLayoutParams) avatar.getLayoutParams();
		// The top margin is half the free height within 1 px: a 200 px parent and an 80 px avatar
		// give 60.
		assertEquals((((MyRelativeLayout) avatar.getParent())._height - lp.height) / 2, lp.topMargin, 1);
		avatar.performClick();
		AppRun.idle(500);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "Choose from album"
		ShadowActivity main = shadowOf(act);
		// Skips the permission-request entries and takes the album pick.
		ShadowActivity.IntentForResult pick = started(main, Intent.ACTION_PICK);
		assertEquals(ConfigActivity.REQUEST_PICK, pick.requestCode);
		// Replies as the gallery would, with the photo's file URI.
		main.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		ShadowActivity.IntentForResult crop = main.getNextStartedActivityForResult();
		assertEquals(ClipImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		// setup runs the crop activity on the crop intent, and its result code and intent go back
		// to the main activity.
		ClipImageActivity clip = Robolectric.buildActivity(ClipImageActivity.class, crop.intent).setup().get();
		main.receiveResult(crop.intent, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
		// the upload travels in real time, the refetch 1.5 s later in looper time: let the upload land first
		for (int i = 0; i < 50 && AppRun.received("205201").size() == n; i++)
			Thread.sleep(100);
		// A short extra wait after the upload is counted, before looper time moves on.
		Thread.sleep(300);
		AppRun.until(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 32);
		assertEquals(n + 1, AppRun.received("205201").size());
		String req = AppRun.received("205201").get(n);
		// The base64 text runs from just after "\"context\":\"" (11 characters) to the next quote,
		// and JSON's escaped slashes are undone.
		String b64 = req.substring(req.indexOf("\"context\":\"") + 11).split("\"")[0].replace("\\/", "/");
		byte[] jpeg = Base64.getDecoder().decode(b64);
		// The uploaded JPEG decodes to the cropped width.
		assertEquals(32, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		assertEquals(32, shown.getWidth());
	}

	/** The last activity started for a result with this action (permission requests start some too). */
	static ShadowActivity.IntentForResult started(ShadowActivity main, String action) {
		// Every queued entry is consumed, so later calls can't see them; the result is the last
		// one with the action, or null if none matched.
		ShadowActivity.IntentForResult hit = null;
		for (ShadowActivity.IntentForResult r; (r = main.getNextStartedActivityForResult()) != null; )
			if (action.equals(r.intent.getAction()))
				hit = r;
		return hit;
	}

	/** The camera needs its permission first; with it the photo goes to the app's file and on to the crop. */
	@Test
	public void avatarPhotoNeedsTheCamera() {
		MainActivity act = AppRun.logIn();
		ShadowActivity main = shadowOf(act);
		// Runs the avatar action directly instead of through a page.
		CmdHelper.ctrlAction("actions.file.avatar", -1, "");
		AppRun.idle(500);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Take a photo"
		// Without the camera permission no capture starts, and the app asks for the permission
		// with REQUEST_CAPTURE.
		assertNull(started(main, MediaStore.ACTION_IMAGE_CAPTURE));
		assertEquals(ConfigActivity.REQUEST_CAPTURE, main.getLastRequestedPermission().requestCode);
		// With the permission granted, the same choice starts the capture.
		main.grantPermissions(Manifest.permission.CAMERA);
		CmdHelper.ctrlAction("actions.file.avatar", -1, "");
		AppRun.idle(500);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult shot = started(main, MediaStore.ACTION_IMAGE_CAPTURE);
		// The capture is told to write into a file through EXTRA_OUTPUT.
		assertNotNull(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// A null result intent, since the photo is in the output file; the crop then opens
		// _avatarPath.
		main.receiveResult(shot.intent, Activity.RESULT_OK, null);
		Intent crop = main.getNextStartedActivityForResult().intent;
		assertEquals(Uri.fromFile(ConfigActivity._avatarPath), crop.getData());
	}

	/** The file pick hands the picked file to the action; the log goes to the server after a confirm. */
	@Test
	public void fileIsPickedAndLogIsSent() throws Exception {
		MainActivity act = AppRun.logIn();
		File f = new File(act.getCacheDir(), "note.txt");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write("hello".getBytes("UTF-8"));
		}
		Ui.open("Dialogs and fields");
		Ui.tap("Pick file");
		// The file pick goes through a chooser started with RESULT_FILE.
		ShadowActivity.IntentForResult pick = started(shadowOf(act), Intent.ACTION_CHOOSER);
		assertEquals(ConfigActivity.RESULT_FILE, pick.requestCode);
		shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		AppRun.idle(500);
		// The swap store keeps the file's contents base64-encoded by the app's Base64Encoder and
		// its URI under "file".
		assertEquals(Base64Encoder.encode("hello".getBytes("UTF-8")), UtilsApp.gsSwap().get("context"));
		assertEquals(Uri.fromFile(f).toString(), UtilsApp.gsSwap().get("file"));
		// Log uploads before the send, so exactly one more is expected.
		int n = AppRun.received("208002").size();
		Ui.tap("Send log");
		// The log is sent only after the confirm dialog's positive button.
		Ui.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(n + 1, AppRun.received("208002").size());
		assertTrue(AppRun.received("208002").get(n).contains("\"log\":"));
	}
}
