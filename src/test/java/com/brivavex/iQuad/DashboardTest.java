package com.brivavex.iQuad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.brivavex.iQuad.vehicle.QuadAttribute;
import com.brivavex.stubs.Launcher;

import java.util.Arrays;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class DashboardTest extends AppTestBase {

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("iQuadPrefs", 0);
	}

	private static int resId(Drawable drawable) {
		// Compares images by the resource a drawable was loaded from, not by pixels.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static boolean shows(View gauge, String text) {
		return drawnTexts(gauge).contains(text);
	}

	private void touch(View view, int action, float x, float y, long time) {
		// Down time is fixed at 0 and event time is `time`, so a gesture's speed comes from the
		// time gaps between its events.
		view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
	}

	// A quick swipe to the left
	private void fling(DashboardLayout dash) {
		// 200 px to the left within 40 ms with y held at 150: a fast horizontal gesture that the
		// layout must take as a swipe, not a tap.
		touch(dash, MotionEvent.ACTION_DOWN, 300, 150, 0);
		touch(dash, MotionEvent.ACTION_MOVE, 250, 150, 10);
		touch(dash, MotionEvent.ACTION_MOVE, 150, 150, 30);
		touch(dash, MotionEvent.ACTION_UP, 100, 150, 40);
	}

	@Test
	public void dashboardShowsLiveValuesAndIndicatorsOnAllThreeLayouts() throws Exception {
		prefs().edit().putInt("100", 76).commit(); // a digital gauge the user picked earlier: Rail Pressure
		startConnected();
		DashboardLayout dash = main.theLayout;
		// The gauge layout is the first of the three views, before any fling.
		GaugeLayout gauges = (GaugeLayout) dash.theViews.getCurrentView();
		// Indicator images change only once values arrive, so the test waits on this image before
		// checking the other indicators.
		waitFor(() -> resId(((ImageView) gauges.findViewById(80)).getDrawable()) == R.drawable.bmp_difflock_on, 5000);
		assertEquals(View.VISIBLE, gauges.findViewById(81).getVisibility());
		assertEquals(View.INVISIBLE, gauges.findViewById(82).getVisibility());
		assertEquals(View.INVISIBLE, gauges.findViewById(84).getVisibility());
		assertTrue(drawnTexts(gauges.findViewById(90)).containsAll(Arrays.asList("Boost", "22", "PSI", "PL 3", "3")));
		assertTrue(shows(gauges.findViewById(92), "900"));
		assertTrue(shows(gauges.findViewById(91), "190"));
		assertTrue(shows(gauges.findViewById(94), "1800"));
		assertTrue(shows(gauges.findViewById(93), "18000"));

		// Each fling moves theViews on by one: gauge, then hybrid, then digital.
		fling(dash);
		assertTrue(dash.theViews.getCurrentView() instanceof HybridLayout);
		View hybridBoost = dash.theViews.getCurrentView().findViewById(690);
		waitFor(() -> shows(hybridBoost, "22"), 5000);

		fling(dash);
		assertTrue(dash.theViews.getCurrentView() instanceof DigitalLayout);
		View digital = dash.theViews.getCurrentView().findViewById(100);
		waitFor(() -> shows(digital, "18000"), 5000);
		// A long sensor name is cut to fit and ends in three dots.
		assertTrue(shows(digital, "Rail Press..."));
	}

	@Test
	public void drawerPicksASensorOntoAGaugeAndCloseButtonsEmptyOne() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));
		// No link here; idling lets the dashboard finish setting up before the drawer opens.
		idle(300);
		DashboardLayout dash = main.theLayout;
		GaugeLayout gauges = (GaugeLayout) dash.theViews.getCurrentView();
		// An open drawer shows close buttons 70 to 73 over the gauges.
		dash.sdv.open();
		for (int id = 70; id <= 73; id++) {
			assertEquals(View.VISIBLE, gauges.findViewById(id).getVisibility());
		}

		// Button 70 empties gauge 91: its AID becomes -1, its key leaves prefs, and the button
		// hides because there is nothing left to close.
		gauges.findViewById(70).performClick();
		GaugeView left = gauges.findViewById(91);
		assertEquals(-1, left.currentAID);
		assertFalse(prefs().contains("91"));
		assertEquals(View.GONE, gauges.findViewById(70).getVisibility());

		HorizontialListView cells = dash.findViewById(R.id.listview);
		int pos = 0;
		// The adapter's item id is the sensor's AID, so the loop looks for 78 instead of assuming
		// a position.
		while (cells.getAdapter().getItemId(pos) != 78) {
			pos++;
		}
		// A long click on the cell starts the drag.
		cells.getChildAt(pos).performLongClick();
		GaugeView topLeft = gauges.findViewById(92);
		float x = (topLeft.getLeft() + topLeft.getRight()) / 2f, y = (topLeft.getTop() + topLeft.getBottom()) / 2f;
		// Where the UP lands decides the drop; MOVE then UP at the centre of gauge 92 puts sensor
		// 78 there.
		touch(dash, MotionEvent.ACTION_MOVE, x, y, 0);
		touch(dash, MotionEvent.ACTION_UP, x, y, 10);
		assertEquals(78, topLeft.currentAID);
		assertEquals(78, prefs().getInt("92", -1));
		assertTrue(shows(topLeft, "Coolant Temp"));
		// The gauge emptied earlier draws no text at all.
		assertTrue(drawnTexts(left).isEmpty());
	}

	@Test
	public void powerLevelButtonsChangeTheDevicesLevel() throws Exception {
		startConnected();
		GaugeLayout gauges = (GaugeLayout) main.theLayout.theViews.getCurrentView();
		View gauge = gauges.findViewById(90);
		// Button 2001 raises the power level from 3 to 4, and 2000 lowers it back; the first byte
		// of the device's AID 9 follows each press.
		gauges.findViewById(2001).performClick();
		waitFor(() -> Launcher.device.value(9)[0] == 4, 5000);
		idle(1000); // the stand-in's next reports reach the gauge
		assertTrue(shows(gauge, "PL 4"));
		gauges.findViewById(2000).performClick();
		waitFor(() -> Launcher.device.value(9)[0] == 3, 5000);
		idle(1000);
		assertTrue(shows(gauge, "PL 3"));
	}

	@Test
	public void sensorPastItsWarningValueRaisesTheAlert() throws Exception {
		startConnected();
		Activity menu = openMenu();
		clickRow(menu, android.R.id.list, MainMenuActivity.SENSOR_WARNINGS_POSITION);
		SensorsActivity sensors = open(menu, SensorsActivity.class);
		ListView rows = sensors.findViewById(R.id.listAttributes);
		assertEquals("Boost", ((QuadAttribute) rows.getItemAtPosition(0)).name);

		clickRow(sensors, R.id.listAttributes, 0);
		EditAttributeActivity edit = open(sensors, EditAttributeActivity.class);
		((EditText) edit.findViewById(R.id.editValue)).setText("20");
		edit.findViewById(R.id.btnSave).performClick();
		returnResult(edit);

		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		// ShadowMediaPlayer needs media info for this data source before the alert can play it: a
		// 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sensors, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
		rows.getChildAt(0).findViewById(R.id.setting_options).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(sensors).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		// A result with no URI first, then one with a sound, so the sound picked last is the one
		// the alert must play.
		shadowOf(sensors).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()); // Silent
		shadowOf(sensors).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));

		idle(300);
		// Backing out of each screen returns its result to the screen that opened it, until the
		// dashboard is showing again.
		sensors.onBackPressed();
		returnResult(sensors);
		menu.onBackPressed();
		returnResult(menu);

		DashboardLayout dash = main.theLayout;
		View warning = dash.theViews.getCurrentView().findViewById(84);
		waitFor(() -> warning.getVisibility() == View.VISIBLE, 5000);
		// While the alert is on, the slide handle's background is the alert selector.
		assertEquals(R.drawable.bg_selector_alert, resId(dash.slideHandleButton.getBackground()));
		assertTrue(dash.mediaPlayer.isPlaying());

		// Boost back under the warning value: the alert stops and its player is released
		MediaPlayer player = dash.mediaPlayer;
		MainActivity.mChatService.setAID(8, new byte[] { 10, 0, 0, 0 });
		MainActivity.mChatService.btsSend(new byte[] { 8 }, 1);
		waitFor(() -> dash.mediaPlayer == null, 5000);
		// END is the shadow state after release(), so the old player was released and not just
		// stopped.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void warningRulesCompareAgainstTheWarningValueUnlessOff() {
		// Built with no link and no attributes; checkWarning needs only the value and the sensor.
		DashboardLayout dash = new DashboardLayout(RuntimeEnvironment.getApplication(), (AttributeSet) null);
		QuadAttribute sensor = new QuadAttribute();
		sensor.warningValue = 40;
		int[][] rules = { // rule, below, at, above the value: 1 = warns
				{ 1, 0, 1, 1 }, { 2, 1, 1, 0 }, { 3, 0, 0, 1 }, { 4, 1, 0, 0 }, { 0, 0, 0, 0 }, { 101, 0, 0, 0 } };
		for (int[] rule : rules) {
			sensor.warningRule = rule[0];
			for (int i = 0; i < 3; i++) {
				// Tries 39, 40 and 41 around the warning value 40: rule 1 warns at 40 and 41 (at
				// or above), 2 at 39 and 40, 3 only at 41, 4 only at 39; 0 and 101 never warn.
				assertEquals("rule " + rule[0] + " at " + (39f + i), rule[i + 1] == 1, dash.checkWarning(39f + i, sensor));
			}
		}
	}
}
