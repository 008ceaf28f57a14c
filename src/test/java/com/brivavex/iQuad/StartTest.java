/*
 * Launches the app once and checks what its first start sets up: the trouble-code database, the
 * demo vehicle kept as current, the version name, the dashboard's layout and drawing, and the
 * device list started for a result.
 */
package com.brivavex.iQuad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.brivavex.iQuad.bluetooth.DeviceListActivity;
import com.brivavex.iQuad.vehicle.VehicleDataSource;
import com.brivavex.stubs.QuadzillaStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics make window.draw paint real pixels, which the colour check on the menu button
 * needs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

	@Test
	public void startCreatesDatabaseLoadsDemoVehicleAndOffersDevices() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));

		// The database is opened read-only by its path; the row for P0087 must exist, and its
		// third column holds the description.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("DTCDB.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.query("dtc", null, "code = ?", new String[] { "P0087" }, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("Fuel Rail/System Pressure - Too Low", cursor.getString(2));
		db.close();

		assertEquals("V2 Demo Truck", MainActivity.theCurrentVehicle.name);
		assertTrue(main.getSharedPreferences(MainActivity.APP_PREFS, 0).getString(VehicleDataSource.KEY_CURRENT_VEHICLE, "").contains("V2 Demo Truck"));
		assertEquals("iQuad 1.0", MainActivity.versionName);

		DashboardLayout dashboard = (DashboardLayout) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		ViewFlipper flipper = (ViewFlipper) dashboard.getChildAt(0);
		assertEquals(3, flipper.getChildCount());
		assertTrue(flipper.getCurrentView() instanceof GaugeLayout);
		// the gear shows its word, on a shape that stands out from the dashboard's background
		Button gear = (Button) dashboard.getChildAt(dashboard.getChildCount() - 1);
		assertEquals("Menu", gear.getText().toString());
		View window = main.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		int[] at = new int[2];
		gear.getLocationInWindow(at);
		// The pixel 8 px left of the button's corner and the one 4 px inside it must differ, so
		// the button's shape stands apart from what lies behind it.
		assertNotEquals(screen.getPixel(at[0] - 8, at[1] + 4), screen.getPixel(at[0] + 4, at[1] + 4));

		Intent offered = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DeviceListActivity.class.getName(), offered.getComponent().getClassName());
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, offered).setup().get();
		ListView devices = list.findViewById(R.id.devices);
		assertNotNull(devices.getItemAtPosition(0));
		assertTrue(devices.getItemAtPosition(0).toString().endsWith(QuadzillaStandIn.ADDRESS));
	}
}
