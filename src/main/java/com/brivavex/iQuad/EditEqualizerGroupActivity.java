/*
 * Edits the values of one tuning group inside a TuningProfile passed as JSON text in the "profile"
 * extra. The group is chosen by "groupIndex" from the current vehicle's tuning groups, and each of
 * its attributes becomes a horizontal list cell with a scale, a knob and a value button. Values
 * live in mProfile.settingsMap keyed by aid string, and attributes missing from the map show the
 * group's defaultValue. Knob moves and EditAttributeActivity results both write into that map.
 * Save returns the whole profile as JSON under NEW_PROFILE_VALUE.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brivavex.iQuad.vehicle.QuadAttribute;
import com.brivavex.iQuad.vehicle.QuadAttributeGroup;
import com.brivavex.iQuad.vehicle.TuningProfile;

import java.util.List;
import java.util.Locale;

public class EditEqualizerGroupActivity extends QuadActivity {
	public static final String NEW_PROFILE_VALUE = "newProfileValue";

	/**
	 * Request code for the single-attribute editor; onActivityResult acts only on results carrying
	 * it with RESULT_OK.
	 */
	public static final int REQUEST_UPDATE_ATTRIBUTE_EQUALIZER = 3;

	/**
	 * Both are set only in onCreate when their extras are present; the adapter, the save button
	 * and the knob callbacks all read them.
	 */
	private QuadAttributeGroup mGroup = null;
	private TuningProfile mProfile = null;

	public class EditEqualizerGroupArrayAdapter extends
			ArrayAdapter<QuadAttribute> {

		public EditEqualizerGroupArrayAdapter(Context context,
				List<QuadAttribute> items) {
			super(context, R.layout.equalizer_cell, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			// Marks freshly inflated cells, since listeners are attached only once per cell view
			// and then reused across binds.
			boolean isNew = false;

			if (itemView == null) {
				isNew = true;
				LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = inflator.inflate(R.layout.equalizer_cell, null);
			}

			QuadAttribute attribute = getItem(position);

			// Uses the profile's stored string for this aid when present, otherwise the group
			// default.
			float selectedValue = mGroup.defaultValue;
			if (mProfile.settingsMap.containsKey(attribute.aid.toString())) {
				selectedValue = Float.valueOf((String) mProfile.settingsMap
						.get(attribute.aid.toString()));
			}

			// Title
			TextView titleField = (TextView) itemView
					.findViewById(R.id.equalizer_cell_title);
			titleField.setText(attribute.name);

			// Scale
			EqualizerScaleView scale = (EqualizerScaleView) itemView
					.findViewById(R.id.equalizer_cell_scale);
			// The scale shows the group's range with its default highlighted, unlabeled inside
			// cells.
			scale.setMin(mGroup.lowValue);
			scale.setMax(mGroup.highValue);
			scale.setHighlight(mGroup.defaultValue);
			scale.setIsLabeled(false);

			// Knob
			EqualizerKnobView knob = (EqualizerKnobView) itemView
					.findViewById(R.id.equalizer_cell_knob);
			knob.setMinDisplayValue(mGroup.lowValue);
			knob.setMaxDisplayValue(mGroup.highValue);
			// Besides the group's display range, the knob gets the attribute's own limits and
			// warning levels.
			knob.setMinSliderValue(attribute.minValue);
			knob.setMaxSliderValue(attribute.maxValue);
			knob.setLowWarningValue(attribute.warningValueLow);
			knob.setHighWarningValue(attribute.warningValueHigh);
			knob.setSelectedValue(selectedValue);
			// The tag links the knob to this cell's value button, so the change listener knows
			// which button to update.
			knob.setTag(itemView.findViewById(R.id.equalizer_cell_value));

			// Value
			Button valueButton = (Button) itemView
					.findViewById(R.id.equalizer_cell_value);
			// decimalDigits 2 gives "%.2f", so a value of 3.14159 shows as "3.14".
			String format = String.format("%%.%df",
					attribute.decimalDigits.longValue());
			String text = String.format(format, selectedValue);
			valueButton.setText(text);
			// The tag is refreshed on every bind, so a recycled cell's listeners act on the
			// attribute it now shows.
			valueButton.setTag(attribute);

			// Setup listeners if this is a new cell
			if (isNew) {
				// Typeface and listeners are applied only to new cells; the listeners read
				// everything through tags, so they stay valid after recycling.
				titleField.setTypeface(MainActivity.lcdFont);
				valueButton.setTypeface(MainActivity.lcdFont);
				knob.setTag(valueButton);
				valueButton.setTag(attribute);

				knob.setOnSelectedValueChangedListener(new EqualizerKnobView.OnSelectedValueChangedListener() {
					@Override
					public void onSelectedValueChanged(EqualizerKnobView knob,
							float value) {
						updateButtonValue((Button) knob.getTag(), value);
					}
				});

				valueButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						editAttribute((QuadAttribute) view.getTag());
					}
				});
			}

			return itemView;
		}

	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_equalizer_group);

		Button saveButton = (Button) findViewById(R.id.edit_equalizer_group_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				// The profile is serialized as a whole, so values from other groups pass through
				// unchanged.
				returnIntent.putExtra(NEW_PROFILE_VALUE, mProfile.toJSON()
						.toString());
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		String profileString = getIntent().getStringExtra("profile");

		if (profileString != null) {
			mProfile = new TuningProfile(profileString);
		}

		int groupIndex = getIntent().getIntExtra("groupIndex", -1);

		if (groupIndex != -1) {
			// groupIndex indexes the vehicle's tuning group list; with -1 the header and list are
			// not filled.
			mGroup = MainActivity.theCurrentVehicle.getTuningGroups().get(
					groupIndex);

			TextView nameField = (TextView) findViewById(R.id.edit_equalizer_group_name);
			nameField.setText(mGroup.name);

			TextView unitField = (TextView) findViewById(R.id.edit_equalizer_group_unit);
			unitField.setTypeface(MainActivity.lcdFont);
			// A throwaway QuadAttribute is created only to turn the group's unit into display
			// text.
			QuadAttribute attr = new QuadAttribute();
			unitField.setText(attr.getUnitDescription(mGroup.unit));

			TextView highField = (TextView) findViewById(R.id.edit_equalizer_group_max);
			highField.setTypeface(MainActivity.lcdFont);
			// highValue is cast to int, so a value such as 10.5 shows as "10".
			highField.setText(String.format("%d", (int) mGroup.highValue));

			EqualizerScaleView scaleView = (EqualizerScaleView) findViewById(R.id.edit_equalizer_group_scale);
			scaleView.setMin(mGroup.lowValue);
			scaleView.setMax(mGroup.highValue);
			scaleView.setHighlight(mGroup.defaultValue);
			scaleView.setIsLabeled(true);

			SimpleHorizontalListView listView = (SimpleHorizontalListView) findViewById(R.id.edit_equalizer_group_list);
			ArrayAdapter<QuadAttribute> adapter = new EditEqualizerGroupArrayAdapter(
					this, mGroup.items);
			listView.setAdapter(adapter);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_UPDATE_ATTRIBUTE_EQUALIZER
				&& resultCode == RESULT_OK) {
			String value = data.getStringExtra("newAttributeValue");
			String aid = data.getStringExtra("newAttributeAid");
			// Replaces any earlier entry with the returned text, then redraws so the cell's knob
			// and button pick it up.
			mProfile.settingsMap.remove(aid);
			mProfile.settingsMap.put(aid, value);

			SimpleHorizontalListView lv = (SimpleHorizontalListView) findViewById(R.id.edit_equalizer_group_list);
			EditEqualizerGroupArrayAdapter adapter = (EditEqualizerGroupArrayAdapter) lv
					.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Formats with Locale.US so the stored text uses a period and parses back with Float.valueOf
	 * in getView. With one decimal digit, 2.46 becomes "2.5".
	 */
	public void updateButtonValue(Button valueButton, float value) {
		QuadAttribute attribute = (QuadAttribute) valueButton.getTag();
		String format = String.format("%%.%df",
				attribute.decimalDigits.longValue());
		String text = String.format(Locale.US, format, value);
		valueButton.setText(text);
		mProfile.settingsMap.remove(attribute.aid.toString());
		mProfile.settingsMap.put(attribute.aid.toString(), text);
	}

	/**
	 * Sends the profile's current text as currentValue so the editor prefills it.
	 * attributeAidOption is never set, so the editor checks the attribute's base range.
	 */
	public void editAttribute(QuadAttribute attribute) {

		Intent intent = new Intent(this, EditAttributeActivity.class);
		intent.putExtra("attributeName", attribute.name);
		intent.putExtra("attributeMin", attribute.minValue);
		intent.putExtra("attributeMax", attribute.maxValue);
		intent.putExtra("attributeUnit", attribute.unit);
		intent.putExtra("attributeAid", attribute.aid.toString());
		intent.putExtra("attributeDecimalDigits", attribute.decimalDigits);
		if (mProfile.settingsMap.containsKey(attribute.aid.toString())) {
			intent.putExtra("currentValue",
					(String) mProfile.settingsMap.get(attribute.aid.toString()));
		}
		startActivityForResult(intent, REQUEST_UPDATE_ATTRIBUTE_EQUALIZER);
	}
}
