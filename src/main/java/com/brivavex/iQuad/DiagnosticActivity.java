/*
 * Shows a diagnostics menu that lists the current vehicle's attribute categories. When the
 * vehicle's DTC flag reads YES (ignoring case), an extra DTC entry sits at the top. The inner
 * adapter builds the shared categoryNames list from each attribute's category prefix. Row
 * counting, row drawing and click handling all shift positions by dtcAvailable, so row 0 means DTC
 * only when that flag is set. While the Bluetooth chat service reports a connection, a timer
 * refreshes the list once a second through the UI thread. Picking a row opens either the DTC
 * reader or a category screen for the chosen name.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavex.iQuad.bluetooth.BluetoothChatService;
import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DiagnosticActivity extends QuadActivity {
	
	/**
	 * Holds 1 when the DTC row is shown and 0 otherwise. It is used directly as the count of extra
	 * rows and as the position offset, so it must stay 0 or 1.
	 */
	public int dtcAvailable = 0;
	/**
	 * Filled by the adapter constructor, so it is only valid once the adapter has been built. It
	 * is indexed by list position minus dtcAvailable.
	 */
	public ArrayList<String> categoryNames;
	private Timer diagTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tuningprofiles);
		
		TextView headerTitle = (TextView) findViewById(R.id.menu_title);
		headerTitle.setText("Diagnostics");
		Button newButt = (Button) findViewById(R.id.btnNew);
		newButt.setVisibility(View.GONE);
		
		if (MainActivity.theCurrentVehicle.DTC != null) {
			if (MainActivity.theCurrentVehicle.DTC.compareToIgnoreCase("YES") == 0) {
				dtcAvailable = 1;
			}
		}
		
        final ListView profileList = (ListView) findViewById(R.id.listTuningProfiles);
		final ArrayList<QuadAttribute> categoryAttrs = MainActivity.theCurrentVehicle.getCategories();
		// Building the adapter also builds categoryNames, which the click listener relies on.
		profileList.setAdapter(new DiagnosticAttributeAdapter(this,categoryAttrs));
		
		profileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				Log.d("iQuadDebug", "user picked" + Integer.toString(position));
				onListItemClick(position);
			}
        });
		
		// set up a timer to run the screen update at this rate
		diagTimer = new Timer();
				
		// The first tick comes after 2000 ms and then every 1000 ms after that. Ticks run on the
		// timer's own thread, which is why diagTimerMethod posts the real work to the UI thread.
		diagTimer.schedule( new TimerTask() {
			public void run() {
				diagTimerMethod();
			}
		}, 2000, 1000);

	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops further ticks once the activity is gone, so no refresh is posted to a destroyed
		// screen.
		diagTimer.cancel();
	}

	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
		    	Log.d("iQuadDebug", "Back from Settings!");
		    	setResult(RESULT_CANCELED);
		    	// The timer is cancelled here as well as in onDestroy, and cancelling a Timer a
		    	// second time has no further effect. purge drops the cancelled task.
		    	diagTimer.cancel();
		    	diagTimer.purge();
		    	finish();
		    	return true;
		    }
		    return super.onKeyDown(keyCode, event);
	}
	
	private Runnable diagTimerTick = new Runnable() {
		public void run() {
			final ListView profileList = (ListView) findViewById(R.id.listTuningProfiles);
			DiagnosticAttributeAdapter adapter = (DiagnosticAttributeAdapter) profileList.getAdapter();
			// Makes the list rebind its visible rows through getView.
			adapter.notifyDataSetChanged();
		}
	};
	
	private void diagTimerMethod() {
		if (MainActivity.mChatService != null) {
			// only refresh while connected
			if (MainActivity.mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				runOnUiThread(diagTimerTick);
			}
		}
	}
    
    /**
     * With DTC shown, position 0 opens ReadDTCActivity and later positions shift down by one; e.g.
     * tapping row 3 opens categoryNames.get(2). Without DTC, the position indexes categoryNames
     * directly.
     */
    protected void onListItemClick(int position) {
		if (dtcAvailable == 1) {
			if (position == 0) {
				Intent i = new Intent(this, ReadDTCActivity.class);
				startActivityForResult(i, 0);
				return;
			} else {
				position--;
			}
		} 
		
		Intent i = new Intent(this,CategoryActivity.class);
		i.putExtra("category_name", categoryNames.get(position));
		startActivityForResult(i, 0);
	}
	
	public class DiagnosticAttributeAdapter extends ArrayAdapter<QuadAttribute> {
		Context context = null;
		
		public DiagnosticAttributeAdapter(Context context, ArrayList<QuadAttribute> objects) {
			super(context, android.R.layout.simple_list_item_1, objects);
			this.context = context;
			
			categoryNames = new ArrayList<String>();
			for (int index = 0; index < objects.size(); index++) {
				QuadAttribute attr = objects.get(index);
				if (attr.category != null) {
					// Only the part of the category before the first underscore is kept; e.g.
					// "Engine_Temp" yields "Engine". Prefixes already seen are skipped, so each
					// appears once, in first-seen order.
					Integer splitLoc = attr.category.indexOf("_");
					String category_text = attr.category.substring(0, splitLoc);
					if (!categoryNames.contains(category_text)) {
						categoryNames.add(category_text);
					}
				}
			}
		}
		
		public int getCount() {
			// Counts one row per distinct category, plus the DTC row when present, rather than one
			// row per attribute passed to super.
			return categoryNames.size() + dtcAvailable;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			
			// A recycled row is reused, and a fresh one is inflated only when none is given.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.data_log_cell, null);
			}
			
			TextView sName = (TextView) row.findViewById(R.id.setting_name);
			TextView sValue = (TextView) row.findViewById(R.id.setting_value);
			
			if ((position == 0) && (dtcAvailable == 1)) {
				sName.setText("DTC");
				sName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
				sValue.setVisibility(View.GONE);
				row.setClickable(false);
			} else {
				row.setClickable(false);
				sName.setText(categoryNames.get(position - dtcAvailable));
				sName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
				sValue.setVisibility(View.GONE);
			}
			
			return row;
		}
		
	}

}
