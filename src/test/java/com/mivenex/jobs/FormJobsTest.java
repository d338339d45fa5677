package com.mivenex.jobs;

import static com.mivenex.jobs.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mivenex.AppRun;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.UtilsApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Issue 12, jobs 1 and 2: the vehicle form and the field actions. */
@RunWith(RobolectricTestRunner.class)
public class FormJobsTest {
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** The vehicle form sends every input widget's value to the server and shows them on reopening. */
	@Test
	public void formSendsInputsAndShowsThemAgain() {
		AppRun.logIn();
		open("Vehicle form");
		type("Name", "Demo car");
		type("Mileage", "12000");
		tap("Compose");
		assertEquals("Demo car, 12000 km", field("Note").getText().toString());
		type("Nickname", "Rocket");
		type("PIN", "4321");
		type("Colour", "red");
		tap("Petrol");
		AppRun.views(dialog().getWindow().getDecorView(), NumberPicker.class).get(0).setValue(1);
		ok();
		for (CompoundButton b : AppRun.views(root(), CompoundButton.class))
			if (!b.isChecked()) b.performClick();
		tap("VIN");
		tap("5 seats");
		int m = AppRun.received("206001").size();
		tap("Save");
		AppRun.until(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		List<String> sent = AppRun.received("206001");
		assertEquals(m + 1, sent.size());
		for (String kv : new String[]{"name\":\"Demo car", "note\":\"Demo car, 12000 km", "nick\":\"Rocket", "pin\":\"4321",
				"odo\":\"12000", "color\":\"red", "fuel\":\"2", "alarm\":\"1", "notify\":\"1", "code\":\"LDEMO000000000001", "seats\":\"5"})
			assertTrue(kv, sent.get(m).contains(kv));
		tap("<");
		open("Vehicle form");
		List<String> shown = AppRun.texts(root());
		for (String s : new String[]{"Demo car", "Demo car, 12000 km", "Rocket", "red", "Diesel", "12000", "LDEMO000000000001"})
			assertTrue(s + " in " + shown, shown.contains(s));
		for (CompoundButton b : AppRun.views(root(), CompoundButton.class))
			assertTrue(b.isChecked());
		// saved again with the seats chosen, the shown values go as they were
		tap("5 seats");
		tap("Save");
		assertTrue(alert(), AppRun.until(() -> AppRun.received("206001").size() == m + 2));
		for (String kv : new String[]{"fuel\":\"2", "odo\":\"12000", "code\":\"LDEMO000000000001"})
			assertTrue(kv, AppRun.last("206001").contains(kv));
	}

	/** The form's rows: the note takes lines of text, a URL field a text keyboard; a switch and a separator sit in their rows. */
	@Test
	public void formRows() {
		AppRun.logIn();
		item("widget.page.inputs", "name").set("input", "url");
		item("widget.page.inputs", "fuel").set("separator.enable", "1");
		open("Vehicle form");
		assertEquals(InputType.TYPE_CLASS_TEXT, field("Name").getInputType() & InputType.TYPE_MASK_CLASS);
		assertFalse(field("Note").isSingleLine());
		// the switch beside its label, within the label's row
		TextView label = find(root(), "Notifications");
		ViewGroup row = (ViewGroup) label.getParent();
		MarginLayoutParams l = (MarginLayoutParams) label.getLayoutParams();
		MarginLayoutParams sw = (MarginLayoutParams) row.getChildAt(row.indexOfChild(label) + 1).getLayoutParams();
		assertTrue(sw.topMargin + " in " + l.topMargin, sw.topMargin >= l.topMargin && sw.topMargin + sw.height <= l.topMargin + l.height);
		// the fuel row's separator is its last line
		row = (ViewGroup) find(root(), "Fuel").getParent();
		assertEquals(row.getLayoutParams().height - 1, ((MarginLayoutParams) row.getChildAt(row.getChildCount() - 1).getLayoutParams()).topMargin);
	}

	/** Form checks: the first failing field in page order, the widget's own message, the server untouched. */
	@Test
	public void formChecksStopTheSend() {
		AppRun.logIn();
		open("Vehicle form");
		type("Name", "");
		int m = AppRun.received("206001").size();
		tap("Save");
		assertEquals("Please enter the name", alert());
		ok();
		type("Name", "Demo car");
		tap("Save");
		assertEquals("Please choose the seats", alert());
		ok();
		type("Mileage", "12 000");
		tap("Check");
		assertEquals("Please enter the mileage in km", alert());
		ok();
		type("Mileage", "12000");
		tap("Check");
		assertEquals("Mileage accepted", ShadowToast.getTextOfLatestToast());
		assertEquals(m, AppRun.received("206001").size());
	}

	/** The field actions of the dialogs page, each as a user runs it. */
	@Test
	public void fieldActionsChain() {
		AppRun.logIn();
		// a button at the right bottom with no height of its own is as high as its row
		item("widget.page.dialogs", "check").set("align.mode", "rightBottom");
		open("Dialogs and fields");
		assertEquals(DensityUtil.dip2px(root().getContext(), 40), find(root(), "Field check").getLayoutParams().height);
		type("Phone", "13800000009");
		tap("Input");
		AppRun.views(dialog().getWindow().getDecorView(), EditText.class).get(0).setText("a,b");
		ok();
		assertEquals("a,b", field("Text 1").getText().toString());
		tap("Field check");
		assertEquals("All fields are filled", ShadowToast.getTextOfLatestToast());
		tap("Phone check");
		assertEquals("Phone number accepted", ShadowToast.getTextOfLatestToast());
		tap("If");
		assertEquals("Text 1 is set", ShadowToast.getTextOfLatestToast());
		tap("Split");
		assertEquals("b", field("Text 2").getText().toString());
		tap("Compose");
		assertEquals("a,b-b", field("Text 2").getText().toString());
		tap("Put into code");
		assertEquals("a,b", field("Code").getText().toString());
		tap("Keep texts");
		assertEquals("Kept", ShadowToast.getTextOfLatestToast());
		assertEquals("a,b-b", UtilsApp.gsTrans().get("dlg.text2"));
		tap("Device name");
		assertEquals("Demo car", field("Text 1").getText().toString());
		type("Text 2", "Demo car");
		tap("Compare");
		assertEquals("The texts are equal", ShadowToast.getTextOfLatestToast());
		tap("Delay");
		assertEquals("The texts are equal", ShadowToast.getTextOfLatestToast());
		AppRun.idle(600);
		assertEquals("Delayed toast", ShadowToast.getTextOfLatestToast());
	}

	/** The failing branches: each stops its chain with its message, and nothing follows. */
	@Test
	public void fieldActionsStopOnFailure() {
		AppRun.logIn();
		open("Dialogs and fields");
		ShadowToast.reset();
		tap("Field check");
		assertEquals("Please enter a valid phone number", alert());
		ok();
		type("Phone", "13800000009");
		tap("Field check");
		assertEquals("Please fill in Text 1", alert());
		ok();
		type("Text 1", "a");
		tap("Compare");
		assertEquals("The texts differ", alert());
		ok();
		type("Phone", "12");
		tap("Phone check");
		assertEquals("Please enter a valid phone number", alert());
		ok();
		tap("Split");
		assertEquals("", field("Text 2").getText().toString());
		tap("Input");
		answer(android.content.DialogInterface.BUTTON_NEGATIVE);
		assertEquals("a", field("Text 1").getText().toString());
		assertEquals(0, ShadowToast.shownToastCount());
		type("Text 1", "");
		tap("If");
		assertEquals("Text 1 is empty", ShadowToast.getTextOfLatestToast());
	}
}
