/*
 * Shows the current vehicle's settings and keeps the user's values, chosen options and on/off
 * states in two private preference files, not on the attributes. Tapping a row opens
 * EditAttributeActivity, or DriveTrainInfoActivity for the drive train row. The result is saved
 * and the list is redrawn from the preferences. Toggles and the option dialog write to the same
 * files. Every change is reported to the main handler as MESSAGE_AID_CHANGE, with the aid in arg1.
 */
package com.brivavex.iQuad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.util.ArrayList;

public class SettingsActivity extends QuadActivity{
	/**
	 * iQuadCurrentAidSettings keeps each setting's value under its aid string and its chosen
	 * option index under the aid plus ".1". In iQuadCurrentAidEnabled, a setting counts as on when
	 * its aid key is merely present.
	 */
	SharedPreferences currentAidSettings;
	SharedPreferences currentAidEnabled;
	SharedPreferences.Editor currentAidSettingsEd;
	SharedPreferences.Editor currentAidEnabledEd;
	
	public static final int REQUEST_UPDATE_ATRIBUTE = 1;
	/** Called when the activity is first created. */
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingmenu);		
		currentAidSettings = getSharedPreferences("iQuadCurrentAidSettings",MODE_PRIVATE);
		currentAidSettingsEd = currentAidSettings.edit();
		currentAidEnabled = getSharedPreferences("iQuadCurrentAidEnabled",MODE_PRIVATE);
		currentAidEnabledEd = currentAidEnabled.edit();
		
		((TextView)findViewById(R.id.menu_title)).setText(R.string.main_menu_option_settings);
		// The adapter keeps this list, while the handlers below index getSettings() afresh by row
		// position, so they rely on it listing the settings in the same order.
		ArrayList<QuadAttribute> listAttr = MainActivity.theCurrentVehicle != null ? MainActivity.theCurrentVehicle.getSettings() : (new ArrayList<QuadAttribute>());
		ListView listView = (ListView)findViewById(R.id.listAttributes);
		SettingsAttributeAdapter adapt = new SettingsAttributeAdapter(this, listAttr);
		listView.setAdapter(adapt);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Log.d("iQuadDebug", "user picked"+Integer.toString(position));
				editSetting(position);
			}
		});
	}
	
	public void editSetting(int position){
		QuadAttribute attribute = MainActivity.theCurrentVehicle.getSettings().get(position);
		
		if (attribute.aid != MainActivity.DRIVE_TRAIN_INFO_AID)	//don't do anything with the Drive Train Info Aid 
		{
			Intent intent = new Intent(this, EditAttributeActivity.class);
			intent.putExtra("attributeName", attribute.name);
			intent.putExtra("attributeMin", attribute.minValue);
			intent.putExtra("attributeMax", attribute.maxValue);
			intent.putExtra("attributeUnit", attribute.unit);
			intent.putExtra("attributeAdditionalMin", attribute.additionalMinValue);
			intent.putExtra("attributeAdditionalMax", attribute.additionalMaxValue);
			intent.putExtra("attributeAdditionalUnit", attribute.additionalUnit);
			intent.putExtra("attributeAid", attribute.aid.toString());
			// Stored values and option indexes are strings; a setting that was never saved is sent
			// as "0".
			intent.putExtra("attributeAidOption", currentAidSettings.getString(attribute.aid.toString()+".1", "0"));
			intent.putExtra("attributeDecimalDigits", attribute.decimalDigits);
			intent.putExtra("attributeCurrent", currentAidSettings.getString(attribute.aid.toString(), "0"));
			startActivityForResult(intent, REQUEST_UPDATE_ATRIBUTE);
		}
		else{
			
			// The drive train row opens its own screen under the same request code, so a RESULT_OK
			// from it is stored like any other edit.
			startActivityForResult(new Intent(this, DriveTrainInfoActivity.class), REQUEST_UPDATE_ATRIBUTE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == REQUEST_UPDATE_ATRIBUTE){
			if (resultCode == RESULT_OK){
				String newAttributeValue = data.getStringExtra("newAttributeValue");
				String newAttributeAid = data.getStringExtra("newAttributeAid");
				// Committing before notifyDataSetChanged lets getView read the new value back from
				// the preferences.
				currentAidSettingsEd.putString(newAttributeAid, newAttributeValue);
				currentAidSettingsEd.commit();
				ListView view = (ListView)findViewById(R.id.listAttributes);
				SettingsAttributeAdapter adapt = (SettingsAttributeAdapter)view.getAdapter();
				adapt.notifyDataSetChanged();
				// The aid string is parsed here, and a non-numeric one throws
				// NumberFormatException. The handler gets the aid as arg1, with arg2 set to -1.
				Integer aid = new Integer(newAttributeAid);
				
				MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_AID_CHANGE, aid.intValue(), -1).sendToTarget();
			};
		};
	};
	
	/**
	 * Updates the attribute's enabled flag and mirrors it in the enabled file. Checking stores
	 * "true" under the aid and unchecking removes the key, since getView tests only whether the
	 * key exists.
	 */
	public void attributeToggled(int position, boolean checked){
		QuadAttribute attribute = MainActivity.theCurrentVehicle.getSettings().get(position);
		if(checked){
			attribute.enabled = true;
			currentAidEnabledEd.putString(attribute.aid.toString(), "true");
		}
		else {
			attribute.enabled = false;
			currentAidEnabledEd.remove(attribute.aid.toString());
		}
		currentAidEnabledEd.commit();

		Integer aid = new Integer(attribute.aid.intValue());
		MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_AID_CHANGE, aid.intValue(), -1).sendToTarget();
	}
	
	/**
	 * Back closes the screen and reports the key as handled, so the default handling never runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode==KeyEvent.KEYCODE_BACK){
			Log.d("iQuadDebug", "Back from Settings!");											
			this.finish();
			return(true);					
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shows a single-choice dialog of the setting's options with currentIndex preselected. A pick
	 * saves the index under the aid plus ".1", refreshes the rows and reports the aid change.
	 */
	public void optionButtonClicked(int position, final Integer currentIndex){		
		final QuadAttribute thisAttr=MainActivity.theCurrentVehicle.getSettings().get(position);
		final CharSequence[] items = thisAttr.options.toArray(new CharSequence[thisAttr.options.size()]);		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pick " + thisAttr.name);
		builder.setSingleChoiceItems(items, currentIndex, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int item){
				Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
				Integer selectedIndex = item;
				currentAidSettingsEd.putString(thisAttr.aid.toString()+".1", selectedIndex.toString());
				currentAidSettingsEd.commit();
				// For the turbo timer, a new option also resets the stored value: index 1 takes
				// additionalMinValue and any other index takes minValue.
				if (thisAttr.aid == MainActivity.TURBO_TIMER_AID){
					// The doubled percent becomes a single one, so decimalDigits 2 yields the
					// pattern "%.2f".
					String format = String.format("%%.%df", thisAttr.decimalDigits);
					if (selectedIndex == 1){
						currentAidSettingsEd.putString(thisAttr.aid.toString(), String.format(format, thisAttr.additionalMinValue));
					}else{
						currentAidSettingsEd.putString(thisAttr.aid.toString(), String.format(format, thisAttr.minValue));
					}
					currentAidSettingsEd.commit();
				}
				ListView view = (ListView)findViewById(R.id.listAttributes);
				SettingsAttributeAdapter adapt = (SettingsAttributeAdapter)view.getAdapter();
				adapt.notifyDataSetChanged();
				Integer aid = new Integer(thisAttr.aid);				

				MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_AID_CHANGE, aid.intValue(), -1).sendToTarget();
			}
		});	
		builder.show();
	}	
	
	/**
	 * Builds each settings row from the attribute's fixed data plus the values, option index and
	 * on/off state read from the two preference files.
	 */
	private class SettingsAttributeAdapter extends ArrayAdapter<QuadAttribute> {		
		Context context = null;
		ArrayList<QuadAttribute> attrList = null;
		SharedPreferences currentAidSettings;
		SharedPreferences currentAidEnabled;

		public SettingsAttributeAdapter(Context context, ArrayList<QuadAttribute> aList){
			super(context, android.R.layout.simple_list_item_1, aList);
			attrList = aList;
			this.context = context;
			currentAidEnabled = context.getSharedPreferences("iQuadCurrentAidEnabled", MODE_PRIVATE);
			// Besides keeping its own references, the constructor gives the outer activity's two
			// editor fields new editors on the same files, replacing those made in onCreate.
			currentAidEnabledEd = currentAidEnabled.edit();
			currentAidSettings = this.context.getSharedPreferences("iQuadCurrentAidSettings", MODE_PRIVATE);
			currentAidSettingsEd = currentAidSettings.edit();
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			final QuadAttribute thisAttr = attrList.get(position);
			View settingCell;
			
			// A recycled row is reused, so every visibility, text and listener below is set again
			// on each call.
			if (convertView==null){
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				settingCell = inflater.inflate(R.layout.setting_cell, null);
			}else
				settingCell = convertView;
			
			TextView title = (TextView)settingCell.findViewById(R.id.setting_name);
			TextView value = (TextView)settingCell.findViewById(R.id.setting_value);
			ToggleButton toggleButton = (ToggleButton)settingCell.findViewById(R.id.setting_state);
			Button buttonOption = (Button)settingCell.findViewById(R.id.setting_options);
			
			// The position rides on both buttons as a tag, so the click handlers read the row they
			// belong to at click time.
			final Integer currentIndex = new Integer(position);
			buttonOption.setTag(currentIndex);
			toggleButton.setTag(currentIndex);
			title.setText(thisAttr.name);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			
			String format = String.format("%%.%df", thisAttr.decimalDigits);
			
			if (thisAttr.aid != MainActivity.DRIVE_TRAIN_INFO_AID){
				// With no saved value, the row shows minValue formatted to decimalDigits places.
				String valueString = currentAidSettings.getString(thisAttr.aid.toString(), String.format(format,thisAttr.minValue));
				String thisValuePlusUnit = String.format("%s %s", valueString, thisAttr.unit);
				if (!thisAttr.options.isEmpty()){
					String aidOptionString = thisAttr.aid.toString()+".1";
					// A missing option index defaults to "0", the first option.
					final Integer aidOptionIndex = new Integer(currentAidSettings.getString(aidOptionString, "0"));
					buttonOption.setText(thisAttr.options.get(aidOptionIndex));
					buttonOption.setVisibility(View.VISIBLE);
					// aidOptionIndex is captured at bind time, so the dialog preselects the option
					// shown when the row was last drawn.
					buttonOption.setOnClickListener(new View.OnClickListener(){
						public void onClick(View clickedView) {
							Integer index = (Integer)clickedView.getTag();
							optionButtonClicked(index, aidOptionIndex);
						}						
					});										
					// Option 1 switches the row to additionalUnit; the value string itself is
					// shown as stored.
					if (aidOptionIndex == 1){
						thisValuePlusUnit = String.format("%s %s", valueString, thisAttr.additionalUnit);
					}//end if(aidOptionIndex...
				}
				else
					buttonOption.setVisibility(View.GONE);

				value.setText(thisValuePlusUnit);
				value.setVisibility(View.VISIBLE);
				// Any stored entry counts as on, whatever its value.
				if(currentAidEnabled.contains(thisAttr.aid.toString()))
					toggleButton.setChecked(true);
				else
					toggleButton.setChecked(false);
				toggleButton.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						Integer index = (Integer)v.getTag();
						ToggleButton button = (ToggleButton)v;
						((SettingsActivity)context).attributeToggled(index.intValue(), button.isChecked());						
					};			
				});
				// Only an explicit true shows the toggle; null and false both hide it.
				if(thisAttr.toggable == null)
					settingCell.findViewById(R.id.setting_state).setVisibility(View.GONE);
				else if (!thisAttr.toggable)
					settingCell.findViewById(R.id.setting_state).setVisibility(View.GONE);
				else
					settingCell.findViewById(R.id.setting_state).setVisibility(View.VISIBLE);
			}
			else{
				// The drive train row shows just its title; tapping it still opens
				// DriveTrainInfoActivity through editSetting.
				value.setVisibility(View.GONE);
				toggleButton.setVisibility(View.GONE);
				buttonOption.setVisibility(View.GONE);
			}
			
			return settingCell;
		};
	}
}
