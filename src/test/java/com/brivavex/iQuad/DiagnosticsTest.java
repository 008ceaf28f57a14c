package com.brivavex.iQuad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DiagnosticsTest extends AppTestBase {

	// The shown texts of each row of a screen's list
	private static List<String> rows(Activity screen, int listId) {
		ListView list = screen.findViewById(listId);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String text = "";
			for (int id : new int[] { R.id.setting_name, R.id.setting_value }) {
				TextView view = row.findViewById(id);
				// Hidden texts are skipped, so the category rows read as names alone.
				if (view.getVisibility() == View.VISIBLE) {
					text += (text.isEmpty() ? "" : " ") + view.getText();
				}
			}
			rows.add(text);
		}
		return rows;
	}

	@Test
	public void categoriesShowTheStandInsValuesAndDtcListsItsCodesWithDescriptions() throws Exception {
		startConnected();
		MainMenuActivity menu = openMenu();
		clickRow(menu, android.R.id.list, MainMenuActivity.DTC_POSITION);
		DiagnosticActivity diagnostic = open(menu, DiagnosticActivity.class);
		assertEquals(List.of("DTC", "Engine", "Transmission"), rows(diagnostic, R.id.listTuningProfiles));

		// Row 1 is Engine.
		clickRow(diagnostic, R.id.listTuningProfiles, 1);
		CategoryActivity engine = open(diagnostic, CategoryActivity.class);
		assertEquals(List.of("Battery Voltage 13.8 V", "Intake Air Temp 85 \u00b0F"), rows(engine, R.id.listTuningProfiles));
		assertEquals(0, refreshesAfterDestroy(engine, R.id.listTuningProfiles));

		clickRow(diagnostic, R.id.listTuningProfiles, 0);
		ReadDTCActivity dtc = open(diagnostic, ReadDTCActivity.class);
		// A code with no known description shows "No Info".
		assertEquals(List.of("P0087: Fuel Rail/System Pressure - Too Low", "P0401: Exhaust Gas Recirculation Flow Insufficient Detected",
				"P0299: Turbocharger Underboost", "P1234: No Info", "P0470: Exhaust Pressure Sensor Malfunction"), rows(dtc, android.R.id.list));
		// The diagnostic screen is destroyed last, after both screens it opened have been checked.
		assertEquals(0, refreshesAfterDestroy(diagnostic, R.id.listTuningProfiles));
	}
}
