package com.brivavex.iQuad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.brivavex.iQuad.bluetooth.BluetoothChatService;
import com.brivavex.iQuad.bluetooth.DeviceListActivity;
import com.brivavex.stubs.Launcher;
import com.brivavex.stubs.QuadzillaStandIn;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class ConnectTest extends AppTestBase {

	@Test
	public void pickLinksPushesSettingsAndTuningAndKeepsAddress() throws Exception {
		startConnected();
		QuadzillaStandIn device = Launcher.device;
		// the app's Idle Speed default 600 replaces the unit's 750; no active profile: AID 24 = 0x55
		waitFor(() -> Arrays.equals(new byte[] { 0x58, 2, 0, 0 }, device.value(150)), 5000);
		assertArrayEquals(new byte[] { 0x55, 0, 0, 0 }, device.value(24));
		// The address must be saved under LAST_DEVICE_ADDRESS in APP_PREFS_ALT, because the
		// reconnect test relies on the app linking to that address again.
		assertEquals(QuadzillaStandIn.ADDRESS, main.getSharedPreferences(MainActivity.APP_PREFS_ALT, 0).getString(DeviceListActivity.LAST_DEVICE_ADDRESS, null));
	}

	@Test
	public void brokenLinkReconnectsToStoredAddress() throws Exception {
		startConnected();
		Launcher.device.breakLink();
		// Waiting for null first proves the break was noticed, so the next wait can only pass on a
		// new link, not the old one.
		waitFor(() -> MainActivity.mChatService == null, 5000);
		// the auto-reconnect timer fires after 30 s; the new link delivers the unit's values
		waitFor(() -> MainActivity.mChatService != null && MainActivity.mChatService.getState() == BluetoothChatService.STATE_CONNECTED && MainActivity.mChatService.getAID(8) != null, 45000);
	}

	// A device whose socket can't be made while `off`, as with Bluetooth turned off
	@Implements(BluetoothDevice.class)
	public static class BluetoothOff extends ShadowBluetoothDevice {
		/**
		 * Static because the test never holds the shadow of the device the app creates, so an
		 * instance field could not be set from the test.
		 */
		static boolean off;

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// Throws as socket creation does when Bluetooth is off; otherwise the normal shadow
			// socket is returned.
			if (off) throw new IOException("Bluetooth is off");
			return super.createRfcommSocketToServiceRecord(uuid);
		}
	}

	@Test
	@Config(shadows = BluetoothOff.class)
	public void socketThatCannotBeMadeFailsTheLink() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));
		// Off only while the pick runs, so only the connect attempt that the pick starts fails; it
		// is reset right after because static state outlives the test.
		BluetoothOff.off = true;
		Launcher.pickDevice(main);
		BluetoothOff.off = false;
		// A failed connect leaves no service, the same end state that a broken link reaches.
		waitFor(() -> MainActivity.mChatService == null, 5000);
	}
}
