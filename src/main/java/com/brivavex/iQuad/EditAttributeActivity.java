/*
 * Collects one numeric value for the attribute described by the intent extras, checks it against a
 * min/max range and returns it to the caller. Precision is one decimal when attributeDecimalDigits
 * is 1, and whole numbers otherwise. When attributeAidOption is present and not "0", the
 * instructions and range check use the "additional" min, max and unit extras. A valid save returns
 * the text and the attributeAid with RESULT_OK, and back returns RESULT_CANCELED.
 */
package com.brivavex.iQuad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class EditAttributeActivity extends QuadActivity {

	/**
	 * Result keys; both callers read them back through the same literal strings.
	 */
	public static final String NEW_ATTRIBUTE_VALUE = "newAttributeValue";
	public static final String NEW_ATTRIBUTE_AID = "newAttributeAid";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_attribute);

		final SharedPreferences currentAidSettings = getSharedPreferences(
				"iQuadCurrentAidSettings", 0);

		TextView title = (TextView) findViewById(R.id.textTitle);
		TextView instruction = (TextView) findViewById(R.id.textInstruction);

		title.setText(getIntent().getStringExtra("attributeName"));

		String instructions = null;
		final String format;
		final String rangeError;
		// Only a value of exactly 1 selects one decimal; any other value, including a missing
		// extra, gives whole numbers.
		if (getIntent().getIntExtra("attributeDecimalDigits", 0) == 1) {
			instructions = "This attribute min value is %.1f %s and its max value is %.1f %s.";
			format = "%.1f";
			rangeError = "Please use values between %.1f and %.1f";
		} else {
			instructions = "This attribute min value is %.0f %s and its max value is %.0f %s.";
			format = "%.0f";
			rangeError = "Please use values between %.0f and %.0f";
		}

		String attributeOption = getIntent().getStringExtra("attributeAidOption");

		if (attributeOption != null && !attributeOption.equals("0"))
			instruction.setText(String.format(instructions,
					getIntent().getFloatExtra("attributeAdditionalMin", 0),
					getIntent().getStringExtra("attributeAdditionalUnit"),
					getIntent().getFloatExtra("attributeAdditionalMax", 0),
					getIntent().getStringExtra("attributeAdditionalUnit")));
		else
			instruction.setText(String.format(instructions,
					getIntent().getFloatExtra("attributeMin", 0),
					getIntent().getStringExtra("attributeUnit"),
					getIntent().getFloatExtra("attributeMax", 0),
					getIntent().getStringExtra("attributeUnit")));

		// The hint always formats attributeMin, even when the additional range is the one checked.
		final String hint = String.format(format, getIntent().getFloatExtra(
				"attributeMin", 0.0f));
		final EditText editAttr = (EditText) findViewById(R.id.editValue);
		editAttr.setHint(hint);

		// A currentValue extra wins. Otherwise attributeCurrent is shown only when the preferences
		// already contain the aid key, so an unset value leaves the hint visible.
		final String currentValue = getIntent().getStringExtra("currentValue");
		if (currentValue == null) {
			if (currentAidSettings.contains(getIntent().getStringExtra(
					"attributeAid")))
				editAttr.setText(getIntent().getStringExtra("attributeCurrent"));
		} else
			editAttr.setText(currentValue);

		final Button btnSave = (Button) findViewById(R.id.btnSave);

		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String editAttrValue = editAttr.getText().toString();
				String newAttributeValue;
				NumberFormat nf = NumberFormat.getNumberInstance(Locale
						.getDefault());
				Float newValue;

				// Float's own parser is tried first. On failure the default-locale parser runs, so
				// "2,5" in a comma-decimal locale gives 2.5, and the text is rewritten in US form
				// as "2.5". If both fail the value becomes NaN.
				try {
					newValue = new Float(editAttrValue);
				} catch (NumberFormatException nfe) {
					try {
						newValue = nf.parse(editAttrValue).floatValue();
						editAttrValue = String.format(Locale.US, format, newValue);
					} catch (ParseException e) {
						newValue = Float.NaN;
					}
				}
				// When the first parse succeeded, the text is returned exactly as typed, so
				// "20.25" is not rounded to the display precision.
				newAttributeValue = editAttrValue;

				Float maxValue = new Float(0);
				Float minValue = new Float(0);

				String attributeOption = getIntent().getStringExtra(
						"attributeAidOption");

				if (attributeOption == null || attributeOption.equals("0")) {
					maxValue = getIntent().getFloatExtra("attributeMax", 0.0f);
					minValue = getIntent().getFloatExtra("attributeMin", 0.0f);
				} else {
					maxValue = getIntent().getFloatExtra(
							"attributeAdditionalMax", 0.0f);
					minValue = getIntent().getFloatExtra(
							"attributeAdditionalMin", 0.0f);
				}

				// Written as a negated conjunction so NaN, which fails every comparison, takes the
				// error branch.
				if (!(newValue <= maxValue && newValue >= minValue)) {
					String message = String.format(rangeError, minValue,
							maxValue);
					showRangeError(message);

				} else {
					Intent returnIntent = new Intent();
					returnIntent.putExtra(NEW_ATTRIBUTE_VALUE,
							newAttributeValue);
					returnIntent.putExtra(NEW_ATTRIBUTE_AID,
							getIntent().getStringExtra("attributeAid"));
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			}
		});

	}

	/**
	 * Shows a modal, non-cancelable message; Ok only closes it, leaving the editor open for
	 * another try.
	 */
	private void showRangeError(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setCancelable(false)
				.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();

	}

	/**
	 * Back returns RESULT_CANCELED, so callers leave their stored values untouched.
	 */
	public boolean onKeyDown(int KeyCode, KeyEvent event) {

		switch (KeyCode) {
		case KeyEvent.KEYCODE_BACK:
			Log.d("iQuadDebug", "Back from Settings!");
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}

		return super.onKeyDown(KeyCode, event);
	}

}
