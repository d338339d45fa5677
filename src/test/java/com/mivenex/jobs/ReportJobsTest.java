package com.mivenex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.mivenex.AppRun;
import com.mivenex.Controller.HistoryListController;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/**
	 * Trip history: the range shown (yesterday to today) lists the trips of those days from the
	 * server's track points; the time picker moves the begin date and the query lists that day's trips.
	 */
	@Test
	public void tripHistory() {
		AppRun.logIn();
		HistoryListController page = (HistoryListController) Ui.open("Trip history");
		Calendar c = Calendar.getInstance();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		c.add(Calendar.DAY_OF_MONTH, -1);
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		List<String> texts = AppRun.texts(page);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("From " + yesterday, "To " + today,
				yesterday + " 08:10:00", "31.2304,121.4737", yesterday + " 08:40:00", "31.198,121.436",
				"Distance 12.5 km", "Top speed 72.0 km/h")));
		ListView list = AppRun.views(page, ListView.class).get(0);
		assertEquals(3, list.getCount());
		// the begin date picker: today, which moves the end to tomorrow; then the query
		c.add(Calendar.DAY_OF_MONTH, 2);
		String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		Ui.tap(page, "From " + yesterday);
		Dialog d = Ui.dialog();
		List<NumberPicker> wheels = AppRun.views(d.getWindow().getDecorView(), NumberPicker.class);
		wheels.get(2).setValue(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		Ui.tap(d.getWindow().getDecorView(), "OK");
		assertTrue(AppRun.texts(page).toString(), AppRun.texts(page).containsAll(Arrays.asList("From " + today, "To " + tomorrow)));
		Ui.tap(page, "Search");
		assertEquals(1, list.getCount());
		texts = AppRun.texts(page);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList(today + " 07:30:00", "Distance 9.4 km", "Top speed 60.0 km/h")));
	}
}
