package com.brivavex.iQuad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.brivavex.stubs.Launcher;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;

// The app started as its host starts it (stubs/ Launcher), and the moves a user makes between its screens
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ActivityController<MainActivity> app;
	protected MainActivity main;
	/**
	 * Each screen opened through open() maps to the request that started it, the screen that
	 * opened it and its controller; returnResult and destroy only work on such screens.
	 */
	private final HashMap<Activity, ShadowActivity.IntentForResult> openedFrom = new HashMap<>();
	private final HashMap<Activity, Activity> opener = new HashMap<>();
	private final HashMap<Activity, ActivityController<?>> controllers = new HashMap<>();

	// Launches MainActivity; its device list is left open
	protected void launch(Intent intent) throws Exception {
		// static state that a new process would start without
		MainActivity.newVehicle = false;
		// The dashboard keeps these maps in static fields, so readings and min/max from an earlier
		// test in the same JVM would otherwise show up in this one.
		DashboardLayout.currentAidMinValues.clear();
		DashboardLayout.currentAidMaxValues.clear();
		DashboardLayout.previousAidValues.clear();
		// FileProvider caches its path roots in a static map; clearing it makes them be read again
		// for this test's application.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		app = Launcher.launch(intent);
		main = app.get();
	}

	// Launches MainActivity, picks the tuner's stand-in and waits until the dashboard shows its values
	protected void startConnected() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));
		Launcher.pickDevice(main);
		waitFor(() -> DashboardLayout.currentAidValues.get(8) != null && "22".equals(DashboardLayout.currentAidValues.get(8).value), 20000);
	}

	@After
	public void closeApp() {
		if (app != null) {
			Launcher.close(app);
		}
	}

	protected static void waitFor(BooleanSupplier condition, long millis) {
		assertTrue("timed out", Launcher.waitFor(condition, millis));
	}

	protected static void idle(long millis) {
		Launcher.idle(millis);
	}

	// The gear button, the last view MainActivity adds to the dashboard, opens the main menu
	protected MainMenuActivity openMenu() {
		// This relies on the gear staying the last child; adding a view after it would click the
		// wrong one.
		main.theLayout.getChildAt(main.theLayout.getChildCount() - 1).performClick();
		return open(main, MainMenuActivity.class);
	}

	// Opens the screen that `from` started for a result, as Android would
	protected <T extends Activity> T open(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		// Fails if `from` started nothing or started a different screen.
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		// setup() runs the screen through create, start and resume, as a real launch does.
		ActivityController<T> controller = Robolectric.buildActivity(type, next.intent).setup();
		T screen = controller.get();
		controllers.put(screen, controller);
		openedFrom.put(screen, next);
		opener.put(screen, from);
		return screen;
	}

	// Hands a finished screen's result back to the screen that opened it
	protected void returnResult(Activity screen) {
		// The result code and intent are only final once the screen has finished.
		assertTrue(screen.isFinishing());
		// The original request intent is passed back so the opener's onActivityResult gets the
		// request code it used.
		shadowOf(opener.get(screen)).receiveResult(openedFrom.get(screen).intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	// Android destroys a screen without the Back key (rotation, system finish)
	protected void destroy(Activity screen) {
		// Pause, stop and destroy with no finish() call, so no result is set as the Back key would
		// set it.
		controllers.get(screen).pause().stop().destroy();
	}

	// Android destroys a screen without the Back key (rotation, system finish); returns how often its list is still refreshed
	protected int refreshesAfterDestroy(Activity screen, int listId) {
		int[] refreshes = { 0 };
		((ListView) screen.findViewById(listId)).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshes[0]++;
			}
		});
		// A first refresh proves the observer is attached before the screen is destroyed.
		waitFor(() -> refreshes[0] > 0, 5000);
		destroy(screen);
		// Refreshes already posted before the destroy may still run in these 300 ms and are not
		// counted.
		idle(300);
		int before = refreshes[0];
		idle(2500);
		return refreshes[0] - before;
	}

	protected static void clickRow(Activity screen, int listId, int position) {
		ListView list = screen.findViewById(listId);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
	}

	// The texts a view draws
	protected static List<String> drawnTexts(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		// A view that was never laid out has no size, so it would draw nothing.
		view.layout(0, 0, 200, 200);
		view.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			texts.add(shadow.getDrawnTextEvent(i).text);
		}
		return texts;
	}
}
