/*
 * Shows three drive-train settings (transmission choice, rear-end ratio choice and tire size), all
 * taken from the attribute in the current vehicle's settings list whose aid matches
 * MainActivity.DRIVE_TRAIN_INFO_AID. The two choices are stored in the "iQuadCurrentAidSettings"
 * preferences as option indexes under the keys "<aid>.1" and "<aid>.2". The tire size is stored as
 * a string under the bare aid key. Tapping a choice row opens a single-choice dialog that writes
 * the index straight back. Tapping the tire row starts EditAttributeActivity, and onActivityResult
 * stores the value it returns. Each write redraws the list and notifies MainActivity's handler, as
 * does pressing back.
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

public class DriveTrainInfoActivity extends QuadActivity {
	/**
	 * Request code for the tire size editor; onActivityResult acts only on results that carry this
	 * code together with RESULT_OK.
	 */
	public static final int REQUEST_UPDATE_ATRIBUTE = 1;

	/**
	 * Row positions in the list. editSetting maps each choice row to a preference suffix of
	 * position + 1, so row 0 reads "<aid>.1" and row 1 reads "<aid>.2".
	 */
	public static final int TRANSMISSION_ID_POSITION = 0;
	public static final int REAR_END_RATIO_POSITION = 1;
	public static final int TIRE_SIZE_POSITION = 2;

	/**
	 * The activity keeps its own handles on the same two preference files the adapter opens; the
	 * dialog listener and onActivityResult write through this editor.
	 */
	SharedPreferences currentAidSettings;
	SharedPreferences.Editor currentAidSettingsEd;
	SharedPreferences currentAidEnabled;
	SharedPreferences.Editor currentAidEnabledEd;

	/**
	 * Renders its rows from the drive-train attribute found in the constructor and from stored
	 * preferences; it never reads items from the list it was given.
	 */
	private class DriveTrainInfoAdapter extends ArrayAdapter<QuadAttribute> {
		Context context = null;
		ArrayList<QuadAttribute> attrList = null;
		ArrayList<View> toggleButtonView = null;
		ArrayList<View> optionButtonView = null;
		QuadAttribute thisAttr = null;
		SharedPreferences currentAidSettings;
		SharedPreferences.Editor currentAidSettingsEd;
		SharedPreferences currentAidEnabled;
		SharedPreferences.Editor currentAidEnabledEd;

		public DriveTrainInfoAdapter(Context context,
				ArrayList<QuadAttribute> objects) {
			super(context, android.R.layout.simple_list_item_1, objects);
			this.context = context;
			toggleButtonView = new ArrayList<View>();
			optionButtonView = new ArrayList<View>();

			currentAidEnabled = this.context.getSharedPreferences(
					"iQuadCurrentAidEnabled", 0);
			currentAidEnabledEd = currentAidEnabled.edit();
			currentAidSettings = this.context.getSharedPreferences(
					"iQuadCurrentAidSettings", 0);
			currentAidSettingsEd = currentAidSettings.edit();

			// Keeps the first attribute whose aid matches; if none matches, thisAttr stays null.
			for (int idx = 0; idx < objects.size(); idx++) {
				QuadAttribute attr = objects.get(idx);
				if (attr.aid == MainActivity.DRIVE_TRAIN_INFO_AID) {
					thisAttr = attr;
					break;
				}
			}
		}

		@Override
		public int getCount() {
			// Fixed at three to match the position constants, no matter how many attributes the
			// backing list holds.
			return 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View itemView = convertView;
			// Inflates a row only when the list offers no recycled view to reuse.
			if (itemView == null) {
				LayoutInflater inflator = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = inflator.inflate(R.layout.setting_cell, null);
			}

			TextView settingName = (TextView) itemView
					.findViewById(R.id.setting_name);
			TextView settingValue = (TextView) itemView
					.findViewById(R.id.setting_value);
			ToggleButton settingState = (ToggleButton) itemView
					.findViewById(R.id.setting_state);
			Button settingOptions = (Button) itemView
					.findViewById(R.id.setting_options);

			// The shared setting_cell layout carries toggle and options controls this screen does
			// not use, so they are hidden on every bind, recycled rows included.
			settingState.setVisibility(View.GONE);
			settingOptions.setVisibility(View.GONE);

			Integer option = 0;
			Integer index = 0;
			String cellText = "";
			String valueText = "";
			// Builds a pattern from decimalDigits, for example 1 gives "%.1f"; it is used only to
			// format the tire size default.
			String format = String.format("%%.%df",
					(int) thisAttr.decimalDigits);

			switch (position) {
			case TRANSMISSION_ID_POSITION:
				cellText = "Transmission ID";
				option = 1;
				// The stored value is an index string into options. With an aid of 12 the key is
				// "12.1", and a missing key falls back to "0", the first option.
				index = new Integer(currentAidSettings.getString(
						thisAttr.aid.toString() + "." + option.toString(),
						"0"));
				valueText = thisAttr.options.get(index.intValue());
				break;
			case REAR_END_RATIO_POSITION:
				cellText = "Rear End Ratio";
				option = 2;
				index = new Integer(currentAidSettings.getString(
						thisAttr.aid.toString() + "." + option.toString(),
						"0"));
				// Same lookup as the transmission row, but under suffix ".2" and indexing
				// options1.
				valueText = thisAttr.options1.get(index.intValue());
				break;
			case TIRE_SIZE_POSITION:
				cellText = "Tire Size";
				// Shows the stored tire string followed by the unit. When nothing is stored,
				// minValue is formatted instead, so a minValue of 20 with one decimal digit shows
				// "20.0".
				valueText = String.format("%s %s", currentAidSettings.getString(
						thisAttr.aid.toString(),
						String.format(format, thisAttr.minValue)), thisAttr.unit);
				break;

			default:
				break;
			}

			settingName.setText(cellText);
			// Text size is set on every bind because recycled rows may come back with any size.
			settingName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

			settingValue.setText(valueText);

			return itemView;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingmenu);

		currentAidSettings = getSharedPreferences(
				"iQuadCurrentAidSettings", 0);
		currentAidSettingsEd = currentAidSettings.edit();

		currentAidEnabled = getSharedPreferences(
				"iQuadCurrentAidEnabled", 0);
		currentAidEnabledEd = currentAidEnabled.edit();

		TextView tv = (TextView) findViewById(R.id.menu_title);
		tv.setText("Drive Train Info");

		// The adapter and the later editSetting and optionButtonClicked calls each re-read this
		// shared settings list to find the drive-train attribute.
		ArrayList<QuadAttribute> list = MainActivity.theCurrentVehicle
				.getSettings();

		ListView lv = (ListView) findViewById(R.id.listAttributes);
		DriveTrainInfoAdapter adapter = new DriveTrainInfoAdapter(this, list);
		lv.setAdapter(adapter);

		// Clicks are routed by row position alone; editSetting decides between the dialog and the
		// editor activity.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("iQuadDebug", "user picked"
						+ Integer.toString(position));
				editSetting(position);
			}
		});

	}

	/**
	 * Back sends MESSAGE_AID_CHANGE with the drive-train aid as arg1 before finishing, so
	 * MainActivity learns a setting may have changed; other keys get the default handling.
	 */
	public boolean onKeyDown(int KeyCode, KeyEvent event) {

		switch (KeyCode) {
		case KeyEvent.KEYCODE_BACK:
			Log.d("iQuadDebug", "Back from Settings!");
			MainActivity.mainHandler.obtainMessage(
					MainActivity.MESSAGE_AID_CHANGE, MainActivity.DRIVE_TRAIN_INFO_AID, -1)
					.sendToTarget();
			finish();
			return true;
		}

		return super.onKeyDown(KeyCode, event);
	}

	/**
	 * Looks up the drive-train attribute the same way the adapter does, then branches on the
	 * tapped row.
	 */
	public void editSetting(int position) {
		Integer selectedAttribute = new Integer(position);
		int i = 0;

		ArrayList<QuadAttribute> list = MainActivity.theCurrentVehicle
				.getSettings();

		for (i = 0; i < list.size(); i++) {
			QuadAttribute thisAttr = list.get(i);
			if (thisAttr.aid == MainActivity.DRIVE_TRAIN_INFO_AID) {
				break;
			}
		}
		QuadAttribute thisAttr = list.get(i);

		Intent intent = null;
		switch (selectedAttribute) {
		case TIRE_SIZE_POSITION:
			intent = new Intent(DriveTrainInfoActivity.this,
					EditAttributeActivity.class);
			intent.putExtra("attributeName", thisAttr.name);
			intent.putExtra("attributeMin", thisAttr.minValue);
			intent.putExtra("attributeMax", thisAttr.maxValue);
			intent.putExtra("attributeUnit", thisAttr.unit);
			intent.putExtra("attributeAid", thisAttr.aid.toString());
			intent.putExtra("attributeDecimalDigits", thisAttr.decimalDigits);
			// Passes the stored tire string, or "0"; EditAttributeActivity prefills it only when
			// the preferences already hold the aid key.
			intent.putExtra("attributeCurrent", currentAidSettings.getString(
					thisAttr.aid.toString(), "0"));

			startActivityForResult(intent, REQUEST_UPDATE_ATRIBUTE);
			break;

		case REAR_END_RATIO_POSITION:
		case TRANSMISSION_ID_POSITION:
			// position + 1 gives the preference suffix, and the stored index becomes the dialog's
			// preselected item.
			Integer option = selectedAttribute + 1;
			int index = new Integer(currentAidSettings.getString(
					thisAttr.aid.toString() + "." + option.toString(), "0"));
			optionButtonClicked(selectedAttribute, index);
			break;
		}

	}

	/**
	 * Row 0 lists options and row 1 lists options1; any other position leaves items null. The
	 * index argument marks the initially checked entry.
	 */
	public void optionButtonClicked(int pos, Integer index) {
		final Integer thisPos = new Integer(pos);
		int i = 0;

		ArrayList<QuadAttribute> list = MainActivity.theCurrentVehicle
				.getSettings();

		for (i = 0; i < list.size(); i++) {
			QuadAttribute thisAttr = list.get(i);
			if (thisAttr.aid == MainActivity.DRIVE_TRAIN_INFO_AID) {
				break;
			}
		}
		final QuadAttribute thisAttr = list.get(i);
		final CharSequence[] items;

		if (thisPos == 0)
			items = thisAttr.options.toArray(new CharSequence[thisAttr.options
					.size()]);
		else if (thisPos == 1)
			items = thisAttr.options1
					.toArray(new CharSequence[thisAttr.options1.size()]);
		else
			items = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select an option:");
		// Each tap saves at once: it toasts the label, writes the index, commits, redraws the list
		// and notifies MainActivity. The listener does not dismiss the dialog.
		builder.setSingleChoiceItems(items, index,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						Toast.makeText(getApplicationContext(), items[item],
								Toast.LENGTH_SHORT).show();
						Integer option = item;
						if (thisPos == 0)
							currentAidSettingsEd.putString(thisAttr.aid
									.toString() + ".1", option.toString());
						else if (thisPos == 1)
							currentAidSettingsEd.putString(thisAttr.aid
									.toString() + ".2", option.toString());

						// commit writes synchronously, so the redraw just below and MainActivity
						// both read the new index.
						currentAidSettingsEd.commit();

						ListView lv = (ListView) findViewById(R.id.listAttributes);
						DriveTrainInfoAdapter adapter = (DriveTrainInfoAdapter) lv
								.getAdapter();
						adapter.notifyDataSetChanged();

						MainActivity.mainHandler.obtainMessage(
								MainActivity.MESSAGE_AID_CHANGE,
								thisAttr.aid, -1).sendToTarget();
					}
				});

		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_UPDATE_ATRIBUTE
				&& resultCode == RESULT_OK) {
			String value = data.getStringExtra("newAttributeValue");
			String aid = data.getStringExtra("newAttributeAid");
			currentAidSettingsEd.putString(aid, value);
			currentAidSettingsEd.commit();
			ListView lv = (ListView) findViewById(R.id.listAttributes);
			DriveTrainInfoAdapter adapter = (DriveTrainInfoAdapter) lv
					.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}

}
