package com.brivavex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.brivavex.iQuad.DashboardLayout;
import com.brivavex.iQuad.MainActivity;
import com.brivavex.iQuad.bluetooth.BluetoothChatService;
import com.brivavex.iQuad.bluetooth.DeviceListActivity;
import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/*
 * The app's start under Robolectric, its host here. It does only the host's part: starts the manifest's
 * PicassoProvider as Android would, pairs the tuner's stand-in and starts the vendor server's stand-in, launches
 * MainActivity, picks the tuner in DeviceListActivity as a user would and idles the main looper for some seconds;
 * then it prints what the dashboard shows. The tests start the app through the same steps.
 * Run: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static QuadzillaStandIn device;
	public static VehicleServerStandIn server;

	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> app = launch(new Intent(Intent.ACTION_MAIN));
		pickDevice(app.get());
		waitFor(() -> MainActivity.mChatService != null && MainActivity.mChatService.getState() == BluetoothChatService.STATE_CONNECTED, 10000);
		idle(6000);
		for (QuadAttribute sensor : MainActivity.theCurrentVehicle.getSensors(app.get())) {
			System.out.println(sensor.name + " = " + DashboardLayout.currentAidValues.get(sensor.aid).value + " " + sensor.unit);
		}
		System.out.println("Power Level = " + DashboardLayout.currentAidValues.get(MainActivity.POWER_LEVEL_AID).value);
		System.out.println("Gear = " + DashboardLayout.currentAidValues.get(MainActivity.CURRENT_GEAR_AID).value);
		close(app);
	}

	// The host's part of the app's start; the device list it opens is left for pickDevice
	public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
		RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("com.brivavex.iQuad.com.squareup.picasso").close();
		device = new QuadzillaStandIn();
		device.pair();
		device.start();
		server = new VehicleServerStandIn();
		server.start();
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	// Picks the tuner's stand-in in the device list that the activity started, as a user would
	public static void pickDevice(Activity activity) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, started.intent).setup().get();
		ListView devices = list.findViewById(com.brivavex.iQuad.R.id.devices);
		for (int i = 0; i < devices.getCount(); i++) {
			if (devices.getItemAtPosition(i).toString().contains(QuadzillaStandIn.ADDRESS)) {
				shadowOf(devices).performItemClick(i);
				break;
			}
		}
		shadowOf(activity).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	public static void close(ActivityController<MainActivity> app) {
		app.pause().stop().destroy();
		idle(300);
		device.stop();
		server.stop();
	}

	// Lets the app's threads run and the main looper take what they post
	public static void idle(long millis) {
		for (long i = 0; i < millis; i += 50) {
			step();
		}
	}

	public static boolean waitFor(BooleanSupplier condition, long millis) {
		for (long i = 0; i < millis; i += 50) {
			if (condition.getAsBoolean()) {
				return true;
			}
			step();
		}
		return condition.getAsBoolean();
	}

	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
