package com.brivavex.iQuad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivavex.iQuad.vehicle.VehicleDataSource;
import com.brivavex.stubs.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class VehicleSelectionTest extends AppTestBase {

	private MainMenuActivity menu;

	private View dashboard() {
		return ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	private VehicleSelectionActivity vehicleSelection() {
		menu = openMenu();
		clickRow(menu, android.R.id.list, MainMenuActivity.VEHICLE_SELECTION_POSITION);
		VehicleSelectionActivity screen = open(menu, VehicleSelectionActivity.class);
		// The list adapter is set only once the vehicles are loaded, so this waits up to 10 s for
		// it.
		waitFor(() -> screen.getListAdapter() != null, 10000);
		return screen;
	}

	private static List<String> names(VehicleSelectionActivity screen) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < screen.getListAdapter().getCount(); i++) {
			names.add(((TextView) row(screen, i).findViewById(R.id.setting_name)).getText().toString());
		}
		return names;
	}

	private static View row(VehicleSelectionActivity screen, int position) {
		// Builds a fresh row view from the adapter with no view to reuse, so rows are read without
		// the list laying them out.
		return screen.getListAdapter().getView(position, null, screen.getListView());
	}

	private void pick(VehicleSelectionActivity screen, int position) {
		clickRow(screen, android.R.id.list, position);
		// Confirms the pick in its dialog, then runs the looper for 100 ms so the change takes
		// effect before the checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	// Back from the list and out of the menu: the dashboard is rebuilt for a new vehicle
	private void leave(VehicleSelectionActivity screen) {
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returnResult(screen);
		menu.onBackPressed();
		returnResult(menu);
	}

	// A vehicle kept from an earlier visit, in an older version than the server's
	private void storeOldFord() throws Exception {
		// The stub file's version "1.5" is rewritten to "1.0" and stored under STORED_VEHICLES, so
		// the server's copy is the newer one.
		String ford = new String(Files.readAllBytes(new File("stubs/vehicles/ford-2003-2007.json").toPath())).replace("\"1.5\"", "\"1.0\"");
		main.getSharedPreferences(MainActivity.STORED_VEHICLES, 0).edit().putString("Ford 2003-2007", ford).commit();
	}

	@Test
	public void pickedServerVehicleBecomesCurrentSettingsClearedDashboardRebuilt() throws Exception {
		startConnected();
		// An AID setting left from the old vehicle, to show that picking another clears it.
		main.getSharedPreferences(MainActivity.CURRENT_AID_SETTINGS, 0).edit().putString("150", "800").commit();
		View before = dashboard();
		VehicleSelectionActivity screen = vehicleSelection();
		assertEquals(List.of("V2 Dodge 1998-2002", "Ford 2003-2007", "V2 Demo Truck"), names(screen));

		pick(screen, 0);
		assertEquals("V2 Dodge 1998-2002", MainActivity.theCurrentVehicle.name);
		assertTrue(main.getSharedPreferences(MainActivity.APP_PREFS, 0).getString(VehicleDataSource.KEY_CURRENT_VEHICLE, "").contains("V2 Dodge 1998-2002"));
		// The new vehicle clears every stored AID setting, including the 150 set above.
		assertTrue(main.getSharedPreferences(MainActivity.CURRENT_AID_SETTINGS, 0).getAll().isEmpty());

		leave(screen);
		View after = dashboard();
		// Rebuilt means a new view object, not the old one updated.
		assertNotSame(before, after);
		// the rebuilt dashboard's gauge drawer offers the Dodge's two sensors
		assertEquals(2, ((AdapterView<?>) after.findViewById(R.id.listview)).getAdapter().getCount());
		// and follows the unit (the Dodge has no torqueLock entry): EGT 900, then 1180 written to the stand-in through the app's link
		waitFor(() -> drawnTexts(after.findViewById(92)).contains("900"), 10000);
		// Four bytes, low byte first: 0x9C + 4 × 256 = 156 + 1024 = 1180.
		MainActivity.mChatService.setAID(75, new byte[] { (byte) 0x9C, 4, 0, 0 });
		MainActivity.mChatService.btsSend(new byte[] { 75 }, 1);
		waitFor(() -> drawnTexts(after.findViewById(92)).contains("1180"), 10000);
		// the Dodge is marked smarty, which only the viZion app takes: + is one level up
		after.findViewById(2001).performClick();
		waitFor(() -> Launcher.device.value(9)[0] == 4, 5000);
	}

	@Test
	public void newerServerVersionIsMarkedAndYesDownloadsIt() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));
		storeOldFord();
		VehicleSelectionActivity screen = vehicleSelection();
		assertEquals(List.of("V2 Dodge 1998-2002", "Ford 2003-2007", "V2 Demo Truck"), names(screen));
		// Row 1 is the stored Ford; its state image shows the update mark because the server's 1.5
		// is newer than the stored 1.0.
		ImageView mark = row(screen, 1).findViewById(R.id.setting_state);
		assertEquals(View.VISIBLE, mark.getVisibility());
		assertEquals(R.drawable.update_available, shadowOf(mark.getDrawable()).getCreatedFromResId());

		pick(screen, 1);
		// A second dialog offers the download; yes replaces the stored copy with the server's 1.5.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Ford 2003-2007".equals(MainActivity.theCurrentVehicle.name), 10000);
		assertEquals("1.5", MainActivity.theCurrentVehicle.version);
		assertTrue(main.getSharedPreferences(MainActivity.STORED_VEHICLES, 0).getString("Ford 2003-2007", "").contains("\"1.5\""));
		leave(screen);
	}

	@Test
	public void closedWhileLoadingDropsItsDialog() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));
		menu = openMenu();
		clickRow(menu, android.R.id.list, MainMenuActivity.VEHICLE_SELECTION_POSITION);
		VehicleSelectionActivity screen = open(menu, VehicleSelectionActivity.class);
		// The loading dialog is up while the list is still being fetched.
		Dialog loading = ShadowDialog.getLatestDialog();
		destroy(screen);
		assertFalse(loading.isShowing());
		// Runs the looper for a second more, so work still running after the destroy finishes
		// inside this test.
		idle(1000);
	}

	@Test
	public void anUpdateThatCannotBeFetchedKeepsTheStoredVehicle() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));
		storeOldFord();
		VehicleSelectionActivity screen = vehicleSelection();
		// The server stops after the list is loaded, so the update fetch has nothing to reach.
		Launcher.server.stop();
		pick(screen, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the last dialog to close; the Ford still becomes current, kept at its stored
		// 1.0.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
		assertEquals("Ford 2003-2007", MainActivity.theCurrentVehicle.name);
		assertTrue(main.getSharedPreferences(MainActivity.STORED_VEHICLES, 0).getString("Ford 2003-2007", "").contains("\"1.0\""));
	}

	@Test
	public void withTheServerDownStoredAndDemoVehiclesAreStillListed() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));
		storeOldFord();
		Launcher.server.stop();
		VehicleSelectionActivity screen = vehicleSelection();
		// With no server list, only the stored Ford and the demo truck show, and the Ford's update
		// mark is hidden since no newer version is known.
		assertEquals(List.of("Ford 2003-2007", "V2 Demo Truck"), names(screen));
		assertEquals(View.INVISIBLE, row(screen, 0).findViewById(R.id.setting_state).getVisibility());
	}
}
