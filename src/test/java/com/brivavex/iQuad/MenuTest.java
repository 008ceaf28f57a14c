/*
 * Checks the main menu's items while connected, the Privacy Policy row opening a browser, and that
 * the menu's Connect brings back the device list after a pick was cancelled. items() collects the
 * adapter's items as they are, so the tests find rows by their titles with contains and indexOf.
 */
package com.brivavex.iQuad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import com.brivavex.iQuad.bluetooth.BluetoothChatService;
import com.brivavex.iQuad.bluetooth.DeviceListActivity;
import com.brivavex.stubs.Launcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MenuTest extends AppTestBase {

	// The menu's items as it lists them
	private static List<Object> items(MainMenuActivity menu) {
		ListAdapter adapter = menu.getListAdapter();
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add(adapter.getItem(i));
		}
		return items;
	}

	@Test
	public void gearOpensMenuForVehicleAndPrivacyPolicyOpensBrowser() throws Exception {
		startConnected();
		MainMenuActivity menu = openMenu();
		List<Object> items = items(menu);
		assertTrue(items.contains("Custom Tuning"));
		assertTrue(items.contains("Diagnostic"));
		// While connected, Connect is not offered.
		assertFalse(items.contains("Connect"));

		clickRow(menu, android.R.id.list, items.indexOf("Privacy Policy"));
		Intent browser = shadowOf(menu).getNextStartedActivity();
		// The policy opens as a plain ACTION_VIEW of its address.
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://vendor.example/privacy-policy/", browser.getDataString());
	}

	@Test
	public void afterCancelledPickMenuConnectOffersListAgain() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));
		// The launch leaves the device list open; backing out of it cancels the pick.
		DeviceListActivity list = open(main, DeviceListActivity.class);
		list.onBackPressed();
		returnResult(list);
		idle(300);

		MainMenuActivity menu = openMenu();
		// Connect finishes the menu; handing its result back makes MainActivity open the device
		// list again, which the pick then answers.
		clickRow(menu, android.R.id.list, items(menu).indexOf("Connect"));
		returnResult(menu);
		Launcher.pickDevice(main);
		waitFor(() -> MainActivity.mChatService != null && MainActivity.mChatService.getState() == BluetoothChatService.STATE_CONNECTED, 10000);
	}
}
