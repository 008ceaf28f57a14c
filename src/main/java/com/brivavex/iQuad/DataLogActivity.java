package com.brivavex.iQuad;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavex.iQuad.AVFormatter.AVFormatterData;
import com.brivavex.iQuad.bluetooth.BluetoothChatService;
import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DataLogActivity extends QuadActivity {
	
	private Timer logTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tuningprofiles);
		
		TextView headerTitle = (TextView) findViewById(R.id.menu_title);
		headerTitle.setText(R.string.main_menu_option_datalogging);
		
		final ListView profileList = (ListView) findViewById(R.id.listTuningProfiles);
		final DataLogAttributeAdapter adapter = new DataLogAttributeAdapter(this, MainActivity.theCurrentVehicle.getSensors(this));
		profileList.setAdapter(adapter);
		
		Button clearButt = (Button) findViewById(R.id.btnNew);
		clearButt.setText("Clear");
		clearButt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_CLEAR_MINMAX, adapter).sendToTarget();
			}
		});
		
		Button exportButt = (Button) findViewById(R.id.btnExtra);
		exportButt.setVisibility(View.VISIBLE);
		exportButt.setText("Export");
		exportButt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_EXPORT_VALUES).sendToTarget();
			}
		});
		
		// set up a timer to run the screen update at this rate
		logTimer = new Timer();
		
		logTimer.schedule( new TimerTask() {
			public void run() {
				logTimerMethod();
			}
		}, 2000, 1000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		logTimer.cancel();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Log.d("iQuadDebug", "Back from Data Logging!");
			setResult(RESULT_CANCELED);
			logTimer.cancel();
			logTimer.purge();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private Runnable logTimerTick = new Runnable() {
		public void run() {
			final ListView profileList = (ListView) findViewById(R.id.listTuningProfiles);
			DataLogAttributeAdapter adapter = (DataLogAttributeAdapter) profileList.getAdapter();
			adapter.notifyDataSetChanged();
		}
	};
	
	private void logTimerMethod() {
		if (MainActivity.mChatService != null) {
			// only refresh while connected
			if (MainActivity.mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				runOnUiThread(logTimerTick);
			}
		}
	}
	
	public class DataLogAttributeAdapter extends ArrayAdapter<QuadAttribute> {
		Context context = null;
		
		public DataLogAttributeAdapter(Context context, ArrayList<QuadAttribute> objects) {
			super(context, android.R.layout.simple_list_item_1, objects);
			this.context = context;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.data_log_cell, null);
			}
			
			QuadAttribute attr = getItem(position);
			String format = String.format("%%.%df", attr.decimalDigits);
			AVFormatterData current = DashboardLayout.currentAidValues.get(attr.aid);
			Float min = DashboardLayout.currentAidMinValues.get(attr.aid);
			Float max = DashboardLayout.currentAidMaxValues.get(attr.aid);
			
			TextView sName = (TextView) row.findViewById(R.id.setting_name);
			sName.setText(attr.name);
			sName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
			((TextView) row.findViewById(R.id.setting_value)).setText(String.format("%s %s", current != null ? current.value : "--", attr.unit));
			((TextView) row.findViewById(R.id.setting_min)).setText("Min " + (min != null ? String.format(format, min) : "--"));
			((TextView) row.findViewById(R.id.setting_max)).setText("Max " + (max != null ? String.format(format, max) : "--"));
			
			return row;
		}
		
	}

}
