/*
 * Opens the data log from the main menu and checks that the Boost row follows the live value with
 * its min and max, that the clear button starts them over, that export shares a CSV of the
 * readings since the clear, and that a destroyed log stops refreshing. The row is read by building
 * the adapter's view for position 1, not an on-screen child, so the check does not depend on
 * layout. The export hour is pinned by shifting the default time zone for the click.
 */
package com.brivavex.iQuad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavex.stubs.Launcher;

import java.io.InputStream;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class DataLogTest extends AppTestBase {

	// The Boost row as the screen shows it: name, value, min, max
	private static String boostRow(DataLogActivity log) {
		ListView list = log.findViewById(R.id.listTuningProfiles);
		// Position 1 is the Boost row.
		View row = list.getAdapter().getView(1, null, list);
		return text(row, R.id.setting_name) + " " + text(row, R.id.setting_value) + " " + text(row, R.id.setting_min) + " " + text(row, R.id.setting_max);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheValuesMinMaxFollowAChangeClearResetsAndExportSharesCsv() throws Exception {
		startConnected();
		MainMenuActivity menu = openMenu();
		clickRow(menu, android.R.id.list, MainMenuActivity.DATA_LOGGING_POSITION);
		DataLogActivity log = open(menu, DataLogActivity.class);
		waitFor(() -> boostRow(log).equals("Boost 22 PSI Min 22 Max 22"), 10000);

		// Boost 30 written to the stand-in through the app's link
		MainActivity.mChatService.setAID(8, new byte[] { 30, 0, 0, 0 });
		MainActivity.mChatService.btsSend(new byte[] { 8 }, 1);
		// Waits for both the device and the row: min stays 22 while the value and max move to 30.
		waitFor(() -> Launcher.device.value(8)[0] == 30 && boostRow(log).equals("Boost 30 PSI Min 22 Max 30"), 10000);

		// Clearing starts min and max over from the current 30.
		log.findViewById(R.id.btnNew).performClick();
		waitFor(() -> boostRow(log).equals("Boost 30 PSI Min 30 Max 30"), 5000);

		// exported where the first Boost reading was taken at 14:xx
		Date first = DashboardLayout.previousAidValues.get(8).get(0).getTimestamp();
		TimeZone zone = TimeZone.getDefault();
		// An offset of 14 minus the reading's UTC hour makes that reading fall at 14 local time;
		// for example, 09:xx UTC gives +5 hours.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(14 - first.toInstant().atOffset(ZoneOffset.UTC).getHour())));
		try {
			log.findViewById(R.id.btnExtra).performClick();
			idle(100);
		} finally {
			// Restored in finally so the shifted zone can't reach later tests, even if the click
			// throws.
			TimeZone.setDefault(zone);
		}
		// Export starts a chooser; the share intent is its EXTRA_INTENT.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/csv", share.getType());
		Uri csvUri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(csvUri.toString().startsWith("content://com.brivavex.iQuad.files/logs/"));
		String csv;
		try (InputStream in = main.getContentResolver().openInputStream(csvUri)) {
			csv = new String(in.readAllBytes());
		}
		String[] lines = csv.split("\n");
		assertEquals("Timestamp,Engine Speed,Timestamp,Boost,Timestamp,EGT,Timestamp,Rail Pressure,Timestamp,Coolant Temp", lines[0]);
		// Column 3 is the Boost value and column 2 is its timestamp.
		assertEquals("30", lines[1].split(",")[3]);
		assertTrue(lines[1].split(",")[2].contains(" 14:"));
		// Readings from before the clear are not exported.
		assertFalse(csv.contains(",22,"));
		assertEquals(0, refreshesAfterDestroy(log, R.id.listTuningProfiles));
	}
}
