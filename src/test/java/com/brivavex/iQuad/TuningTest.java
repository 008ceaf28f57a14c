package com.brivavex.iQuad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavex.iQuad.vehicle.TuningProfile;
import com.brivavex.stubs.Launcher;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class TuningTest extends AppTestBase {

	private CustomTuningActivity tuning() {
		MainMenuActivity menu = openMenu();
		clickRow(menu, android.R.id.list, MainMenuActivity.CUSTOM_TUNING_POSITION);
		return open(menu, CustomTuningActivity.class);
	}

	private static void enter(Activity screen, String text) {
		((EditText) screen.findViewById(R.id.editValue)).setText(text);
		screen.findViewById(R.id.btnSave).performClick();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Parses the JSON kept under name into its settingsMap of AID number to value string.
	 */
	private Map<Object, Object> stored(String name) {
		return new TuningProfile(main.getSharedPreferences(MainActivity.TUNING_PROFILES_LIST, 0).getString(name, "")).settingsMap;
	}

	/**
	 * Builds a touch at the knob's horizontal centre and height y, with zero times and no meta
	 * state.
	 */
	private static void touch(View knob, int action, int y) {
		knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, knob.getWidth() / 2, y, 0));
	}

	@Test
	public void profileCreatedEditedSavedExportedAndImportedUnderAnotherName() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));
		CustomTuningActivity tuning = tuning();
		tuning.findViewById(R.id.btnNew).performClick();
		NewTuningProfileNameActivity name = open(tuning, NewTuningProfileNameActivity.class);
		enter(name, "Tow");
		returnResult(name);

		clickRow(tuning, R.id.listTuningProfiles, 0);
		// Item 1 of the profile's option dialog opens the editor; item 0 activates the profile, as
		// in the second test.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		EditTuningProfileActivity edit = open(tuning, EditTuningProfileActivity.class);
		clickRow(edit, R.id.listTuningProfiles, 2);
		EditAttributeActivity timing = open(edit, EditAttributeActivity.class);
		enter(timing, "12");
		assertFalse(timing.isFinishing());
		assertEquals("Please use values between 0 and 10", dialogMessage());
		// An empty entry is refused too, though no message is checked for it.
		enter(timing, "");
		assertFalse(timing.isFinishing());
		enter(timing, "7");
		returnResult(timing);

		clickRow(edit, R.id.listTuningProfiles, 5);
		EditEqualizerGroupActivity boost = open(edit, EditEqualizerGroupActivity.class);
		ViewGroup cells = (ViewGroup) ((ViewGroup) boost.findViewById(R.id.edit_equalizer_group_list)).getChildAt(0);
		View knob = cells.getChildAt(0).findViewById(R.id.equalizer_cell_knob);
		touch(knob, MotionEvent.ACTION_DOWN, knob.getHeight() / 2);
		// Dragging from the middle to the top sets the first cell to 20.
		touch(knob, MotionEvent.ACTION_MOVE, 0);
		assertEquals("20", ((TextView) cells.getChildAt(0).findViewById(R.id.equalizer_cell_value)).getText().toString());
		cells.getChildAt(1).findViewById(R.id.equalizer_cell_value).performClick();
		EditAttributeActivity knobValue = open(boost, EditAttributeActivity.class);
		enter(knobValue, "15");
		returnResult(knobValue);
		boost.findViewById(R.id.edit_equalizer_group_save).performClick();
		returnResult(boost);

		// btnExtra starts a chooser; the share intent inside it streams a content URI from the
		// app's own file provider.
		edit.findViewById(R.id.btnExtra).performClick();
		Intent share = shadowOf(edit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.brivavex.iQuad.files", file.getAuthority());
		edit.findViewById(R.id.btnNew).performClick();
		returnResult(edit);
		// Timing went in as AID 200 and the two knobs as 210 and 211, each as a string.
		assertEquals(Map.of("200", "7", "210", "20", "211", "15"), stored("Tow"));

		Launcher.close(app);
		// The shared URI is reopened after a fresh launch; main may start other screens first, so
		// started activities are skipped until CustomTuningActivity.
		launch(new Intent(Intent.ACTION_VIEW, file));
		Intent started;
		do {
			started = shadowOf(main).getNextStartedActivity();
		} while (!started.getComponent().getClassName().equals(CustomTuningActivity.class.getName()));
		CustomTuningActivity importer = Robolectric.buildActivity(CustomTuningActivity.class, started).setup().get();
		NewTuningProfileNameActivity importName = open(importer, NewTuningProfileNameActivity.class);
		enter(importName, "Tow");
		assertFalse(importName.isFinishing());
		// Import refuses an existing name and stays open; under another name it copies the same
		// map, leaving two profiles.
		assertEquals("There is already a profile with this name.", dialogMessage());
		enter(importName, "Tow 2");
		returnResult(importName);
		assertEquals(stored("Tow"), stored("Tow 2"));
		assertEquals(2, ((ListView) importer.findViewById(R.id.listTuningProfiles)).getAdapter().getCount());
	}

	@Test
	public void activationSendsTheValuesUnderTheProgressDialogWithAdBannerAndResetToDefault() throws Exception {
		startConnected();
		main.getSharedPreferences(MainActivity.TUNING_PROFILES_LIST, 0).edit().putString("Tow",
				"{\"profileName\":\"Tow\",\"vehicleName\":\"V2 Demo Truck\",\"settingsMap\":{\"200\":\"7\",\"201\":\"90\",\"210\":\"15\"}}").commit();
		CustomTuningActivity tuning = tuning();
		clickRow(tuning, R.id.listTuningProfiles, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Tow", main.getSharedPreferences(MainActivity.APP_PREFS, 0).getString(MainActivity.CURRENT_TUNING_PROFILE, null));
		// Activation stores the profile's name as current; one idle of the main looper then puts
		// up the progress dialog.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("Tuning Profile", ((TextView) progress.findViewById(R.id.dialogTitle)).getText().toString());

		// the main looper stays paused: the task's end waits, the dialog stays up
		for (int i = 0; i < 400 && !(held(200) == 7 && held(201) == 90 && held(210) == 15); i++) {
			Thread.sleep(50);
		}
		assertEquals(7, held(200));
		assertEquals(90, held(201));
		assertEquals(15, held(210));
		assertEquals(true, progress.isShowing());

		// The banner opens the in-app web view, with the link carried in the URL extra.
		progress.findViewById(R.id.bannerImage).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://vendor.example/", web.getStringExtra("URL"));

		progress.findViewById(R.id.resetButton).performClick();
		// Reset clears the current profile, waited for up to 10 s, and the dialog is then gone.
		waitFor(() -> !main.getSharedPreferences(MainActivity.APP_PREFS, 0).contains(MainActivity.CURRENT_TUNING_PROFILE), 10000);
		assertFalse(progress.isShowing());
	}

	private static int held(int aid) {
		byte[] value = Launcher.device.value(aid);
		return value == null ? -1 : value[0];
	}
}
