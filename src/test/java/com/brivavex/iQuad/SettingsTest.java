package com.brivavex.iQuad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavex.iQuad.AVFormatter.AVFormatter;
import com.brivavex.iQuad.AVFormatter.AVThreeCharTurboFormatter;
import com.brivavex.iQuad.AVFormatter.AVTwoCharBooleanFormatter;
import com.brivavex.iQuad.AVFormatter.AVTwoCharGearFormatter;
import com.brivavex.iQuad.bluetooth.DeviceListActivity;
import com.brivavex.iQuad.vehicle.QuadAttribute;
import com.brivavex.iQuad.vehicle.VehicleDataSource;
import com.brivavex.stubs.Launcher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTestBase {

	// Gear button → main menu → the menu's item `label`
	private MainMenuActivity menuItem(String label) {
		MainMenuActivity menu = openMenu();
		ListView items = menu.getListView();
		// Clicks every row whose item equals label, not just the first; with no match nothing is
		// clicked. The menu itself is returned, so callers pass it to open() to get the screen the
		// click started.
		for (int i = 0; i < items.getCount(); i++) {
			if (label.equals(items.getItemAtPosition(i))) {
				clickRow(menu, android.R.id.list, i);
			}
		}
		return menu;
	}

	private static View row(Activity screen, int position, int viewId) {
		ListView list = screen.findViewById(R.id.listAttributes);
		// populateItems makes the shadow list build and lay out its child views; without it
		// getChildAt(position) has no child to return.
		shadowOf(list).populateItems();
		return list.getChildAt(position).findViewById(viewId);
	}

	/**
	 * Types value and presses save; the screen then either finishes or stays open behind a range
	 * dialog, which callers check.
	 */
	private static void save(EditAttributeActivity edit, String value) {
		((EditText) edit.findViewById(R.id.editValue)).setText(value);
		edit.findViewById(R.id.btnSave).performClick();
	}

	private static void waitForDevice(int aid, int... bytes) {
		byte[] expected = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			expected[i] = (byte) bytes[i];
		}
		waitFor(() -> Arrays.equals(expected, Launcher.device.value(aid)), 5000);
	}

	@Test
	public void settingValueToggleAndOptionReachDevice() throws Exception {
		startConnected();
		SettingsActivity settings = open(menuItem("Settings"), SettingsActivity.class);

		clickRow(settings, R.id.listAttributes, 0); // 150 Idle Speed, 600..1000
		EditAttributeActivity edit = open(settings, EditAttributeActivity.class);
		// 1200 is above the 1000 limit, so a dialog names the range and the screen stays open for
		// another try.
		save(edit, "1200");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Please use values between 600 and 1000", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(edit.isFinishing());
		save(edit, "800");
		returnResult(edit);
		// Accepted values are kept as strings, keyed by the AID's number.
		assertEquals("800", settings.getSharedPreferences(MainActivity.CURRENT_AID_SETTINGS, 0).getString("150", null));
		// The unit gets four bytes, low byte first: 0x20 + 3 × 256 = 800.
		waitForDevice(150, 0x20, 3, 0, 0);

		row(settings, 1, R.id.setting_state).performClick(); // 152 Turbo Timer on
		// Turning the timer on sends three bytes for AID 152, starting with 1.
		waitForDevice(152, 1, 0, 0);
		row(settings, 1, R.id.setting_options).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "EGT": value = 300
		// After the EGT choice the last two bytes read 0x2C + 1 × 256 = 300, the value the row
		// then shows with its unit.
		waitForDevice(152, 3, 0x2C, 1);
		assertEquals("300 DEGF", ((TextView) row(settings, 1, R.id.setting_value)).getText().toString());
	}

	// What the unit holds for a setting reads back as the app writes it
	@Test
	public void settingBytesReadBackAsWritten() {
		// The same trailing bytes with first byte 3 or 0 give different flag sets. The two-char
		// formatters return the second byte as the value read unsigned, since (byte) 200 would be
		// -56 signed.
		AVFormatter turbo = new AVThreeCharTurboFormatter();
		assertEquals(AVFormatter.AVFlagEnabled | AVFormatter.AVFlagTimerBased, turbo.dataFromAV(new byte[] { 3, 0x2C, 1 }).flags);
		assertEquals(AVFormatter.AVFlagDisabled | AVFormatter.AVFlagEGTBased, turbo.dataFromAV(new byte[] { 0, 0x2C, 1 }).flags);
		assertEquals("200", new AVTwoCharBooleanFormatter().dataFromAV(new byte[] { 1, (byte) 200 }).value);
		assertEquals("200", new AVTwoCharGearFormatter().dataFromAV(new byte[] { 1, (byte) 200 }).value);
	}

	@Test
	public void driveTrainInfoKeptAndSentOnBack() throws Exception {
		startConnected();
		SettingsActivity settings = open(menuItem("Settings"), SettingsActivity.class);
		clickRow(settings, R.id.listAttributes, 3); // 226
		DriveTrainInfoActivity info = open(settings, DriveTrainInfoActivity.class);

		clickRow(info, R.id.listAttributes, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Manual
		clickRow(info, R.id.listAttributes, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 4.10
		clickRow(info, R.id.listAttributes, 2);
		EditAttributeActivity edit = open(info, EditAttributeActivity.class);
		// Saved and restored in finally, so later tests keep the default locale even if the save
		// throws.
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMANY); // the user types a decimal comma
			save(edit, "33,5");
		} finally {
			Locale.setDefault(locale);
		}
		returnResult(edit);
		// The comma typed under a German locale still parses, and the row shows the value with a
		// point.
		assertEquals("33.5 INCHES", ((TextView) row(info, 2, R.id.setting_value)).getText().toString());

		// Back sends the drive train info: six bytes for AID 226, where 0x4F + 1 × 256 = 335
		// carries the 33.5 typed, scaled by ten.
		info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForDevice(226, 6, 1, 2, 0x4F, 1, 0);
	}

	@Test
	public void sensorWarningValueOnOffAndSoundKeptPerVehicle() throws Exception {
		// Starts without startConnected: the device list that main opens is backed out of, and its
		// result is handed back to main before the menu is used.
		launch(new Intent(Intent.ACTION_MAIN));
		DeviceListActivity list = open(main, DeviceListActivity.class);
		list.onBackPressed();
		returnResult(list);
		MainMenuActivity menu = menuItem("Sensor Warnings");
		SensorsActivity sensors = open(menu, SensorsActivity.class);
		assertEquals(3, ((ListView) sensors.findViewById(R.id.listAttributes)).getCount()); // Boost, EGT, Coolant Temp
		assertEquals("Coolant Temp", ((TextView) row(sensors, 2, R.id.setting_name)).getText().toString());

		clickRow(sensors, R.id.listAttributes, 1); // EGT
		EditAttributeActivity edit = open(sensors, EditAttributeActivity.class);
		save(edit, "1400");
		returnResult(edit);
		row(sensors, 0, R.id.setting_state).performClick(); // Boost off
		row(sensors, 2, R.id.setting_options).performClick(); // Coolant Temp sound
		// The sound option starts the system ringtone picker for a result, with the row's position
		// added to REQUEST_UPDATE_ALERT: + 2 here for Coolant Temp.
		ShadowActivity.IntentForResult picker = shadowOf(sensors).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		assertEquals(SensorsActivity.REQUEST_UPDATE_ALERT + 2, picker.requestCode);
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(sensors).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));

		// Back to the dashboard: MainActivity takes the changed warnings (MESSAGE_VEHICLE_CHANGE) and rebuilds it
		idle(300);
		// newVehicle stays set while the warning screens are open; it clears once both are
		// finished and their results returned.
		assertTrue(MainActivity.newVehicle);
		sensors.finish();
		returnResult(sensors);
		menu.finish();
		returnResult(menu);
		assertFalse(MainActivity.newVehicle);
		// getSensors' indexes differ from the three screen rows: Boost is kept.get(1), EGT 2,
		// Coolant Temp 4.
		List<QuadAttribute> kept = MainActivity.theCurrentVehicle.getSensors(main);
		assertEquals("Boost", kept.get(1).name);
		assertEquals(101, (int) kept.get(1).warningRule);
		assertEquals(1400, (int) kept.get(2).warningValue);
		assertEquals(sound.toString(), kept.get(4).warningAlert);

		// an attribute saved as JSON loads back with its rule and sound
		for (int i : new int[] { 1, 4 }) {
			// Boost (1) and Coolant Temp (4) carry the changed rule and sound; each goes through
			// toJSON, a JSON string and parseJSONObject into a map before loadAttributes rebuilds
			// it.
			HashMap<Object, Object> saved = new HashMap<>();
			VehicleDataSource.parseJSONObject(new JSONObject(kept.get(i).toJSON().toString()), saved);
			QuadAttribute reloaded = new QuadAttribute();
			reloaded.loadAttributes(saved);
			assertEquals(kept.get(i).warningRule, reloaded.warningRule);
			assertEquals(kept.get(i).warningAlert, reloaded.warningAlert);
		}
	}
}
