/*
 * Builds the main menu as a list whose entries depend on the current vehicle and the connection
 * state. It records each entry's list index in a public static field, and `onListItemClick` routes
 * taps by comparing against those fields. `createMenu` runs once in `onCreate` and runs again when
 * vehicle selection returns, so the menu reflects the newly chosen vehicle. The connect entry does
 * not open a screen. It hands a reconnect request back to the activity that started this menu.
 */
package com.brivavex.iQuad;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MainMenuActivity extends ListActivity 
{
	/**
	 * Labels in display order. This list backs the adapter, and it is cleared and refilled on
	 * every rebuild.
	 */
	ArrayList<String> mainMenuItems = new ArrayList<String>();

	/**
	 * Static and shared by every instance. A value of -1 means the entry is absent, and since list
	 * positions start at 0, a -1 field never matches a click.
	 */
	public static int VEHICLE_SELECTION_POSITION = -1;
	public static int SETTINGS_POSITION = -1;
	public static int SENSOR_WARNINGS_POSITION = -1;
	public static int CUSTOM_TUNING_POSITION = -1;
	public static int DATA_LOGGING_POSITION = -1;
	public static int DTC_POSITION = -1;
	public static int CONNECT_POSITION = -1;
	public static int PRIVACY_POSITION = -1;
	
	private static final int REQUEST_VEHICLE_SELECTION = 1;
	private static final int REQUEST_TUNE_SELECTION = 2;

	private boolean dtcPresent = false;
	private boolean btPresent = false;
	private boolean tuningPresent = false;
  
	@Override
	protected void onCreate(final Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainmenu);
		
        TextView textTitle = (TextView) findViewById(R.id.menu_title);
        textTitle.setText(R.string.main_menu_title);
        textTitle = (TextView) findViewById(R.id.menu_app_name);
        textTitle.setText(MainActivity.versionName);
        
        createMenu();
	}
	
	private void createMenu()
	{
		mainMenuItems.clear();

		// Resetting first keeps optional entries from a previous build from keeping a stale index.
		// Otherwise a click could match an entry that is no longer shown.
		VEHICLE_SELECTION_POSITION = -1;
		SETTINGS_POSITION = -1;
		SENSOR_WARNINGS_POSITION = -1;
		CUSTOM_TUNING_POSITION = -1;
		DATA_LOGGING_POSITION = -1;
		DTC_POSITION = -1;
		CONNECT_POSITION = -1;

		// Each index is read right after its add, so it equals that entry's position. With no
		// current vehicle and a live connection service, the order is vehicle selection 0,
		// settings 1, sensor warnings 2, data logging 3 and privacy 4.
		mainMenuItems.add(getResources().getString(R.string.main_menu_option_vehicle_selection));
		VEHICLE_SELECTION_POSITION = mainMenuItems.size() - 1;
		
		mainMenuItems.add(getResources().getString(R.string.main_menu_option_settings));
		SETTINGS_POSITION = mainMenuItems.size() - 1;
		
		mainMenuItems.add("Sensor Warnings");
		SENSOR_WARNINGS_POSITION = mainMenuItems.size() - 1;
		
		// Custom tuning appears only when a vehicle is chosen and it has at least one tuning item.
		if ((MainActivity.theCurrentVehicle != null) && (MainActivity.theCurrentVehicle.getTuningItems().size() > 0))
		{
			mainMenuItems.add(getResources().getString(R.string.main_menu_option_custom_tuning));
			CUSTOM_TUNING_POSITION = mainMenuItems.size() - 1;
		}
		
		mainMenuItems.add(getResources().getString(R.string.main_menu_option_datalogging));
		DATA_LOGGING_POSITION = mainMenuItems.size() - 1;
		
		dtcPresent = false;
		if (MainActivity.theCurrentVehicle != null)
		{
			// The diagnostic entry needs a vehicle with at least one category, or with a DTC flag
			// equal to "YES" in any letter case.
			if ((MainActivity.theCurrentVehicle.DTC != null) && (MainActivity.theCurrentVehicle.DTC.compareToIgnoreCase("YES") == 0))
				dtcPresent = true;
			if ((MainActivity.theCurrentVehicle.getCategories().size() > 0) || dtcPresent)
			{
				mainMenuItems.add("Diagnostic");
				DTC_POSITION = mainMenuItems.size() - 1;
			}
		}

		// The connect entry is offered only while no connection service object exists.
		if (MainActivity.mChatService == null) 
		{
			if (MainActivity.viZion)
				mainMenuItems.add("Connect to viZion");
			else
				mainMenuItems.add(getResources().getString(R.string.main_menu_option_connect));
			CONNECT_POSITION = mainMenuItems.size() - 1;
			btPresent = true;
		}

		mainMenuItems.add("Privacy Policy");
		PRIVACY_POSITION = mainMenuItems.size() - 1;
		
    	setListAdapter(new ArrayAdapter<String>(this, R.layout.textview, mainMenuItems));
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Reports pause and resume to `QuadActivity`'s static tracking, so this list screen is
	    // counted like the other screens.
	    QuadActivity.activityPaused();
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    QuadActivity.activityResumed();	    
	}
	  
	@Override
	protected void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		Log.d("iQuadDebug", "Main Menu pos: " + position + " , id: " + id);
		// The chain tests each stored index in turn. Absent entries hold -1, so they are skipped
		// naturally.
		if (position == MainMenuActivity.VEHICLE_SELECTION_POSITION) {
			Intent intent = new Intent(this, VehicleSelectionActivity.class);
			this.startActivityForResult(intent, REQUEST_VEHICLE_SELECTION);
		} 
		else if (position == MainMenuActivity.SETTINGS_POSITION) {
			Intent intent = new Intent(this, SettingsActivity.class);
			this.startActivityForResult(intent, 0);
		} 
		else if (position == MainMenuActivity.SENSOR_WARNINGS_POSITION) {
			Intent intent = new Intent(this, SensorsActivity.class);
			this.startActivityForResult(intent, 0);
		}
		else if (position == MainMenuActivity.CUSTOM_TUNING_POSITION) {
			Intent intent = new Intent(this, CustomTuningActivity.class);
			this.startActivityForResult(intent, REQUEST_TUNE_SELECTION);
		}
		else if (position == MainMenuActivity.DATA_LOGGING_POSITION) {
			Intent intent = new Intent(this, DataLogActivity.class);
			this.startActivityForResult(intent, 0);
		}
		else if (position == MainMenuActivity.DTC_POSITION) {
			Intent intent = new Intent(this, DiagnosticActivity.class);
			this.startActivityForResult(intent, 0);
		}
		else if (position == MainMenuActivity.CONNECT_POSITION) {
			// Returns `RESULT_OK` with the reconnect flag and closes the menu, leaving the
			// reconnect itself to the caller.
			Intent resultIntent = new Intent();
			resultIntent.putExtra(MainActivity.RECONNECT_TO_DEVICE, true);
			this.setResult(RESULT_OK, resultIntent);
	        finish();
		}
		else if (position == MainMenuActivity.PRIVACY_POSITION) {
		    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy-policy/"));
		    startActivity(browser);
			return;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d("iQuadDebug", "onActivityResult " + resultCode);

		switch (requestCode) {
	    // The menu is rebuilt whatever the result code, since the current vehicle may have
	    // changed.
	    case REQUEST_VEHICLE_SELECTION:
    		Log.d("iQuadDebug", "invaludate()");

    		createMenu();
    		break;

	    case REQUEST_TUNE_SELECTION:
	    	// A successful tune selection also closes the menu, returning straight to the caller.
	    	if (resultCode == RESULT_OK)
	    	{
	    		finish();
	    	}
	    	break;
		}
	}

}
