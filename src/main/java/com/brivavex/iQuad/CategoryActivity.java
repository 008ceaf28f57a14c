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

import com.brivavex.iQuad.bluetooth.BluetoothChatService;
import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CategoryActivity extends QuadActivity {
	
	private Timer categoryTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tuningprofiles);
		
		String categoryName = getIntent().getStringExtra("category_name");
		
		TextView headerTitle = (TextView) findViewById(R.id.menu_title);
		headerTitle.setText(categoryName);
		Button newButt = (Button) findViewById(R.id.btnNew);
		newButt.setVisibility(View.GONE);
		
		// the attributes whose category is "<categoryName>_<n>"
		ArrayList<QuadAttribute> attrList = new ArrayList<QuadAttribute>();
		for (QuadAttribute attr : MainActivity.theCurrentVehicle.getCategories()) {
			if (attr.category.substring(0, attr.category.indexOf("_")).equals(categoryName)) {
				attrList.add(attr);
			}
		}
		
		final ListView profileList = (ListView) findViewById(R.id.listTuningProfiles);
		profileList.setAdapter(new CategoryAttributeAdapter(this, attrList));
		
		// set up a timer to run the screen update at this rate
		categoryTimer = new Timer();
		
		categoryTimer.schedule( new TimerTask() {
			public void run() {
				categoryTimerMethod();
			}
		}, 2000, 1000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		categoryTimer.cancel();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Log.d("iQuadDebug", "Back from Category!");
			setResult(RESULT_CANCELED);
			categoryTimer.cancel();
			categoryTimer.purge();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private Runnable categoryTimerTick = new Runnable() {
		public void run() {
			final ListView profileList = (ListView) findViewById(R.id.listTuningProfiles);
			CategoryAttributeAdapter adapter = (CategoryAttributeAdapter) profileList.getAdapter();
			adapter.notifyDataSetChanged();
		}
	};
	
	private void categoryTimerMethod() {
		if (MainActivity.mChatService != null) {
			// only refresh while connected
			if (MainActivity.mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				runOnUiThread(categoryTimerTick);
			}
		}
	}
	
	private class CategoryAttributeAdapter extends ArrayAdapter<QuadAttribute> {
		Context context = null;
		
		public CategoryAttributeAdapter(Context context, ArrayList<QuadAttribute> objects) {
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
			String value = "--";
			if (MainActivity.mChatService != null) {
				byte[] b = MainActivity.mChatService.getAID(attr.aid);
				if (b != null) {
					value = attr.formatter.dataFromAV(b).value;
				}
			}
			
			TextView sName = (TextView) row.findViewById(R.id.setting_name);
			sName.setText(attr.name);
			sName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
			((TextView) row.findViewById(R.id.setting_value)).setText(String.format("%s %s", value, attr.unit));
			
			return row;
		}
		
	}

}
