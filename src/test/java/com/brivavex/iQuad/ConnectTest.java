package com.brivavex.iQuad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brivavex.iQuad.bluetooth.DeviceListActivity;
import com.brivavex.stubs.Launcher;
import com.brivavex.stubs.QuadzillaStandIn;

import java.util.Arrays;

import org.junit.Test;

public class ConnectTest extends AppTestBase {

	@Test
	public void pickLinksPushesSettingsAndTuningAndKeepsAddress() throws Exception {
		startConnected();
		QuadzillaStandIn device = Launcher.device;
		// the app's Idle Speed default 600 replaces the unit's 750; no active profile: AID 24 = 0x55
		waitFor(() -> Arrays.equals(new byte[] { 0x58, 2, 0, 0 }, device.value(150)), 5000);
		assertArrayEquals(new byte[] { 0x55, 0, 0, 0 }, device.value(24));
		assertEquals(QuadzillaStandIn.ADDRESS, main.getSharedPreferences(MainActivity.APP_PREFS_ALT, 0).getString(DeviceListActivity.LAST_DEVICE_ADDRESS, null));
	}

	@Test
	public void brokenLinkReconnectsToStoredAddress() throws Exception {
		startConnected();
		Launcher.device.breakLink();
		waitFor(() -> MainActivity.mChatService == null, 5000);
		// the auto-reconnect timer fires after 30 s; the new link delivers the unit's values
		waitFor(() -> MainActivity.mChatService != null && MainActivity.mChatService.getState() == 3 && MainActivity.mChatService.getAID(8) != null, 45000);
	}
}
