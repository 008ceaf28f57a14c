/*
 * Lets the user tune warnings for the current vehicle's updateable sensors: a threshold value, an
 * on/off state and an alert sound for each. Tapping a row opens EditAttributeActivity, and the
 * sound button opens the system ringtone picker. Both return through onActivityResult, where the
 * request code tells them apart. Each update method changes the element shared with the list
 * adapter, saves it through the vehicle's updateSensor and posts MESSAGE_VEHICLE_CHANGE to the
 * main handler.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.util.ArrayList;

public class SensorsActivity extends QuadActivity {
	/**
	 * Shares one list object with the adapter, so edits to its elements show in the rows once the
	 * adapter is told the data changed.
	 */
	private ArrayList<QuadAttribute> sensors;
	private SensorAttributeAdapter adapter;
	
	public static final int REQUEST_UPDATE_ATTRIBUTE = 1;
	/**
	 * Alert requests use this base plus the row position: row 3 sends request 1002, which
	 * onActivityResult turns back into index 3. REQUEST_UPDATE_ATTRIBUTE is checked first, so this
	 * base must stay above it.
	 */
	public static final int REQUEST_UPDATE_ALERT = 999;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensormenu);
		((TextView)findViewById(R.id.menu_title)).setText(R.string.main_menu_option_sensor_selection);
		ListView listView = (ListView)findViewById(R.id.listAttributes);
		// With no current vehicle the list is empty, so no row exists to reach the update methods,
		// which all call into the current vehicle.
		sensors = MainActivity.theCurrentVehicle != null ? MainActivity.theCurrentVehicle.getUpdateableSensors(this) : (new ArrayList<QuadAttribute>()); 
		adapter = new SensorAttributeAdapter(this, sensors);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				editSensor(position);
			}
		});
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == SensorsActivity.REQUEST_UPDATE_ATTRIBUTE){
			if (resultCode == RESULT_OK){
				// newAttributeAid holds the list position sent by editSensor, not an attribute id.
				String newAttributeAid = data.getStringExtra("newAttributeAid");
				String newAttributeValue = data.getStringExtra("newAttributeValue");
				try{
					// A missing or non-numeric extra makes Integer.valueOf throw
					// NumberFormatException, and the edit is dropped with nothing changed.
					updateWarningValue(Integer.valueOf(newAttributeAid), Integer.valueOf(newAttributeValue));
				}catch (NumberFormatException e){							
				}
			};
		}else{
			if (requestCode >= REQUEST_UPDATE_ALERT && resultCode == RESULT_OK){
				Integer index = requestCode-REQUEST_UPDATE_ALERT;
				// The picker returns a null URI when silent is picked. That is stored as an empty
				// string, which the options button later treats as no preselected sound.
				Uri uri = (Uri)data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				updateWarningAlert(index, uri != null ? uri.toString() : "");
			}
		}
	};
	
	/**
	 * Opens the value editor for one row. The position goes out as attributeAid so the result can
	 * find the same element, and the current warning value is sent as a string.
	 */
	private void editSensor(int index){
		QuadAttribute attribute = sensors.get(index);
		
		Intent intent = new Intent(this, EditAttributeActivity.class);		
		intent.putExtra("attributeAid", String.valueOf(index));
		intent.putExtra("attributeName", attribute.name);
		intent.putExtra("attributeMin", attribute.minValue);
		intent.putExtra("attributeMax", attribute.maxValue);
		intent.putExtra("attributeUnit", attribute.unit);
		intent.putExtra("attributeCurrent", String.valueOf(attribute.warningValue));
		startActivityForResult(intent, REQUEST_UPDATE_ATTRIBUTE);		
	}
	
	/**
	 * Writes the new threshold into the shared element, saves it through the vehicle and tells the
	 * main handler the vehicle changed. It then refreshes the rows so the new value shows.
	 */
	private void updateWarningValue(int index, int value){
		QuadAttribute attribute = sensors.get(index);
		attribute.warningValue = value;
		MainActivity.theCurrentVehicle.updateSensor(this, attribute);
		MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_VEHICLE_CHANGE, 0,-1).sendToTarget();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Disabling adds WARNING_RULE_OFF to the rule and enabling subtracts it, so each reverse
	 * toggle restores the earlier rule. getView treats any rule below WARNING_RULE_OFF as on. Rows
	 * aren't refreshed here because the toggle already shows its new state.
	 */
	private void updateWarningRule(int index, boolean enabled){
		QuadAttribute attribute = sensors.get(index);
		if (enabled){
			attribute.warningRule -=QuadAttribute.WARNING_RULE_OFF;			
		}else{
			attribute.warningRule +=QuadAttribute.WARNING_RULE_OFF;
		}
		MainActivity.theCurrentVehicle.updateSensor(this, attribute);
		MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_VEHICLE_CHANGE, 0,-1).sendToTarget();
	}

	/**
	 * Stores the chosen sound as a URI string; onActivityResult passes an empty string when the
	 * picker returned no URI.
	 */
	private void updateWarningAlert(int index, String alertUri){
		QuadAttribute attribute = sensors.get(index);
		attribute.warningAlert = alertUri;
		MainActivity.theCurrentVehicle.updateSensor(this, attribute);
		MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_VEHICLE_CHANGE, 0,-1).sendToTarget();
	}
	
	/**
	 * Binds each sensor to a setting_cell row showing name, warning value and unit, an on/off
	 * toggle and a sound options button.
	 */
	private class SensorAttributeAdapter extends ArrayAdapter<QuadAttribute> {		
		Context context = null;
		ArrayList<QuadAttribute> attrList = null;
		public SensorAttributeAdapter(Context context, ArrayList<QuadAttribute> aList){
			super(context, android.R.layout.simple_list_item_1, aList);
			attrList = aList;
			this.context = context;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			final QuadAttribute attribute = attrList.get(position);
			
			// Rows are inflated once and then reused, so everything below is reset on every call
			// to keep a recycled row from showing another sensor's state.
			if (convertView==null){
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.setting_cell, null);
			}
			TextView title = (TextView)convertView.findViewById(R.id.setting_name);
			final TextView value = (TextView)convertView.findViewById(R.id.setting_value);
			final Button optionsButton = (Button)convertView.findViewById(R.id.setting_options);
			final ToggleButton onoffButton = (ToggleButton)convertView.findViewById(R.id.setting_state);
			// The position rides on both buttons as a tag, so the click handlers read the row they
			// belong to at click time.
			final Integer warningAlertIndex = new Integer(position);
			optionsButton.setTag(warningAlertIndex);
			onoffButton.setTag(warningAlertIndex);
			title.setText(attribute.name);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			value.setText(String.format("%d %s", attribute.warningValue, attribute.unit));
									
			optionsButton.setOnClickListener(new View.OnClickListener(){

				public void onClick(View clickedView) {
					Integer index = (Integer)clickedView.getTag();
					Intent intent;
				    intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,  "Select sound for audio alert:");
				    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
				    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				    QuadAttribute attribute = sensors.get(index);
				    // A saved sound is passed as the existing URI so the picker opens with it
				    // selected; a null or empty value skips this.
				    if ((attribute != null) 
				    		&& (attribute.warningAlert != null)
				    		&& (attribute.warningAlert.length() > 0))				    		
	        			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(attribute.warningAlert));
				    // Adding the position to REQUEST_UPDATE_ALERT carries the row through the
				    // picker to onActivityResult.
				    startActivityForResult(intent, REQUEST_UPDATE_ALERT+index.intValue());
				}
			});
			
			// The options button is usable only while the warning is on, both when the row is
			// bound and after each toggle.
			onoffButton.setChecked(attribute.warningRule < QuadAttribute.WARNING_RULE_OFF);
			optionsButton.setEnabled(onoffButton.isChecked());
			onoffButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View V){
					Integer index = (Integer)V.getTag();
					// The context can be cast back to SensorsActivity because the adapter is built
					// only in onCreate, with this activity.
					ToggleButton button = (ToggleButton)V;
					((SensorsActivity)context).updateWarningRule(index, button.isChecked());
					optionsButton.setEnabled(button.isChecked());
				}
			});
						
			return convertView;
		}
	}
}
