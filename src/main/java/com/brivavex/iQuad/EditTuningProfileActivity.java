/*
 * Shows a tuning profile, passed in as a "profile" string extra, as a list built from the current
 * vehicle's tuning groups, and lets the user change it before handing it back. Each group appears
 * as a header followed either by its attributes, each edited in EditAttributeActivity, or by one
 * row for the whole group, which opens EditEqualizerGroupActivity when its type is equalizer.
 * Results from those screens arrive in onActivityResult, which updates profileToEdit and refreshes
 * the adapter that reads from it. Save returns the profile JSON to the caller, and Export writes
 * it to a file and offers it through the share sheet.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import androidx.core.content.FileProvider;

import com.brivavex.iQuad.vehicle.QuadAttribute;
import com.brivavex.iQuad.vehicle.QuadAttributeGroup;
import com.brivavex.iQuad.vehicle.TuningProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EditTuningProfileActivity extends QuadActivity {
	
	/**
	 * Request codes given to startActivityForResult so onActivityResult can tell whether the
	 * attribute editor or the equalizer editor is returning.
	 */
	public static final int REQUEST_UPDATE_ATRIBUTE = 1;

	public static final int REQUEST_UPDATE_GROUP_EQUALIZER = 2;

	/**
	 * The profile being edited. The equalizer editor's result replaces it entirely, and
	 * TuningAttributeAdapter reads this field on each getView, so a refresh shows whichever
	 * instance is current.
	 */
	TuningProfile profileToEdit = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tuningprofiles);

		Intent intent = getIntent();
		// The caller must supply the profile in serialized form; TuningProfile parses it here, and
		// its profileName becomes the screen title.
		String profileData = intent.getStringExtra("profile");
		profileToEdit = new TuningProfile(profileData);

		// Flat list of three kinds of entry, told apart later by type: a String group name used as
		// a section header, a QuadAttribute, or a whole QuadAttributeGroup. With no current
		// vehicle the list is empty and only the title and buttons appear.
		ArrayList<Object> items = new ArrayList<Object>();
		ArrayList<QuadAttributeGroup> groups = MainActivity.theCurrentVehicle != null ? MainActivity.theCurrentVehicle.getTuningGroups() : new ArrayList<QuadAttributeGroup>();
    	for (QuadAttributeGroup group : groups) {
    		items.add(group.name);
    		// A "list" group, matched ignoring case, expands into one row per attribute, and every
    		// other type becomes a single row for the group. For example, groups A (list, two
    		// items) and B (equalizer) give: "A", attr1, attr2, "B", group B.
    		if ("list".equalsIgnoreCase(group.type)) {
    			for (QuadAttribute attribute : group.items) {
    				items.add(attribute);
    			}
    		} else {
    			items.add(group);
    		}
		}
    	
    	((TextView)findViewById(R.id.menu_title)).setText(profileToEdit.profileName);

    	// The layout's new-item and extra buttons are reused here as Save and Export.
    	Button button = (Button)findViewById(R.id.btnNew);
        button.setText("Save");
        button.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) { saveTuningProfile(); }
        	});

        button = (Button)findViewById(R.id.btnExtra);
        button.setVisibility(View.VISIBLE);
        button.setText("Export");
        button.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) { exportTuningProfile(); }
        	});

        ListView listView = (ListView)findViewById(R.id.listTuningProfiles);
        listView.setAdapter(new TuningAttributeAdapter(this, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header rows are Strings and match neither check, so tapping them does nothing.
				Object item = parent.getAdapter().getItem(position);
				if (item instanceof QuadAttribute) {
					editTuning((QuadAttribute)item);
				} else if (item instanceof QuadAttributeGroup) {
					editGroup((QuadAttributeGroup)item);
				}
			}
        	
        });
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_UPDATE_ATRIBUTE) {
			if (resultCode == RESULT_OK) {
				// The editor returns the attribute id with the value, so the value is stored under
				// that id in settingsMap and replaces any earlier value for it.
				String value = data.getStringExtra("newAttributeValue");
				String aid = data.getStringExtra("newAttributeAid");
				profileToEdit.settingsMap.remove(aid);
				profileToEdit.settingsMap.put(aid, value);
				
				ListView listView = (ListView)findViewById(R.id.listTuningProfiles);
				TuningAttributeAdapter adapter = (TuningAttributeAdapter)listView.getAdapter();
				adapter.notifyDataSetChanged();
			}
		} else if (requestCode == REQUEST_UPDATE_GROUP_EQUALIZER) {
			if (resultCode == RESULT_OK) {
				// The equalizer editor returns the whole profile, which replaces profileToEdit.
				// Earlier attribute edits survive because editGroup sent the current profile JSON
				// out and it comes back with them.
				String profileData = data.getStringExtra("newProfileValue");
				profileToEdit = new TuningProfile(profileData);

				ListView listView = (ListView)findViewById(R.id.listTuningProfiles);
				TuningAttributeAdapter adapter = (TuningAttributeAdapter)listView.getAdapter();
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen without calling setResult, so the caller gets Android's default
		// RESULT_CANCELED and unsaved edits are dropped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("iQuadDebug","Back from Custom Tuning!");
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Renders the mixed entry list built in onCreate, reading attribute values from the activity's
	 * current profileToEdit.
	 */
	private class TuningAttributeAdapter extends ArrayAdapter<Object>
    {
        Context context = null;
         
    	public TuningAttributeAdapter(Context context, ArrayList<Object> objects)
    	{
    		super(context, android.R.layout.simple_list_item_1, objects);
    		this.context = context;
    	}

        // Builds the cell for one entry: a group header, an attribute or an attribute group
        // Takes three arguments, the current position, the (re-used) view, and the ViewGroup that this is all held inside
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	Object entry = getItem(position);
        	String section = null;
        	QuadAttribute item = null;
        	QuadAttributeGroup group = null;
        	
        	if (entry instanceof String) {
        		section = (String)entry;
        	} else if (entry instanceof QuadAttribute) {
        		item = (QuadAttribute)entry;
        	} else if (entry instanceof QuadAttributeGroup) {
        		group = (QuadAttributeGroup)entry;
        	}
            // Assign the view we are converting to a local variable
            View view = convertView;
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A fresh cell is inflated for every row rather than reusing convertView. convertView
            // is returned unchanged only when the entry is none of the three known kinds.
            if (section != null) {
                view = inflater.inflate(R.layout.group_cell, null);
                TextView groupName = (TextView)view.findViewById(R.id.group_name);
                groupName.setText(section.toUpperCase());
            } else if (item != null) {
            	view = inflater.inflate(R.layout.setting_cell, null);
            	TextView cellName = (TextView)view.findViewById(R.id.setting_name);
            	cellName.setText(item.name);
            	cellName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            	
            	TextView cellValue = (TextView)view.findViewById(R.id.setting_value);
            	
            	// Builds a format from the attribute's decimal digits. For example, 2 digits gives
            	// "%.2f", so a minimum of 0 is shown as "0.00".
            	String format = String.format("%%.%df", item.decimalDigits);
            	// A stored setting is shown exactly as the text saved in the profile; only the
            	// fallback minimum is formatted.
            	String value = profileToEdit.settingsMap.containsKey(item.aid.toString()) ? (String)profileToEdit.settingsMap.get(item.aid.toString()) : String.format(format, item.minValue);
            	cellValue.setText(String.format("%s %s", value, item.unit));
            	
            	view.findViewById(R.id.setting_options).setVisibility(View.GONE);
            	view.findViewById(R.id.setting_state).setVisibility(View.INVISIBLE);
            } else if (group != null) {
            	view = inflater.inflate(R.layout.setting_cell, null);
            	TextView cellName = (TextView)view.findViewById(R.id.setting_name);
            	cellName.setText(group.name);
            	cellName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            	
            	TextView cellValue = (TextView)view.findViewById(R.id.setting_value);            	
            	// Group rows show the group's type text in the value column.
            	cellValue.setText(group.type);
            	
            	view.findViewById(R.id.setting_options).setVisibility(View.GONE);
            	view.findViewById(R.id.setting_state).setVisibility(View.INVISIBLE);
            }

            return view;
        }
    }

	public void editGroup(QuadAttributeGroup group) {
		// Only equalizer groups open an editor. The group's index in the vehicle's tuning groups
		// is found by name, so the first group with an equal name wins, and a name with no match
		// yields the list size.
		if ("equalizer".equalsIgnoreCase(group.type)) {
			int groupIndex = 0;
			ArrayList<QuadAttributeGroup> groups = MainActivity.theCurrentVehicle.getTuningGroups();
	    	for (QuadAttributeGroup qGroup : groups) {
	    		if (qGroup.name.equals(group.name)) {
	    			break;
	    		} else {
	    			groupIndex++;
	    		}
	    	}
	    	Intent intent = new Intent(this, EditEqualizerGroupActivity.class);
			intent.putExtra("groupIndex", groupIndex);
			// The full current profile goes out, so the equalizer editor starts from every edit
			// made so far on this screen.
			intent.putExtra("profile", profileToEdit.toJSON().toString());
			startActivityForResult(intent, REQUEST_UPDATE_GROUP_EQUALIZER);
		}
	}
    	
	public void editTuning(QuadAttribute item) {
		Intent intent = new Intent(this, EditAttributeActivity.class);
		intent.putExtra("attributeName",item.name);
		intent.putExtra("attributeMin",item.minValue);
		intent.putExtra("attributeMax",item.maxValue);
		intent.putExtra("attributeUnit",item.unit);
		intent.putExtra("attributeAid",item.aid.toString());
		intent.putExtra("attributeDecimalDigits",item.decimalDigits);
		// currentValue is sent only when the profile already holds a value for this id; otherwise
		// the extra is absent.
		if (profileToEdit.settingsMap.containsKey(item.aid.toString())) {
			intent.putExtra("currentValue",(String)profileToEdit.settingsMap.get(item.aid.toString()));
		}
		startActivityForResult(intent, REQUEST_UPDATE_ATRIBUTE);
	}

	/**
	 * Returns both the name and the full profile JSON, then closes. This is the only path in this
	 * activity that calls setResult.
	 */
	public void saveTuningProfile() {
		String profileData = profileToEdit.toJSON().toString();
		Intent result = new Intent();
		result.putExtra("profileName", profileToEdit.profileName);
		result.putExtra("profile", profileData);
		setResult(RESULT_OK, result);
		finish();
	}
	
	public void exportTuningProfile() {
		// "hh" is a 12-hour field with no AM/PM marker, giving prefixes like
		// iQuad-Name-2-03.15.42. createTempFile adds a generated number before ".json", which
		// keeps files that share a prefix distinct.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hh.mm.ss");
		String outputName = String.format("%s-%s-%s", MainActivity.viZion ? "viZion" : "iQuad", profileToEdit.profileName, sdf.format(new Date()));
		Uri uriToShare = null;
		File tuningDir;
		try {
			tuningDir = new File(this.getFilesDir(),"tunings");
	    	// The tunings folder under app-private storage is created on the first export. If it
	    	// cannot be created, the exception falls into the catch below and ends in the failure
	    	// toast.
	    	if(!tuningDir.exists() && !tuningDir.mkdir()) {
	    		throw new RuntimeException("Tunings folder cannot be created.");
	    	}
	    	File outputFile = File.createTempFile(outputName, ".json", tuningDir);

			OutputStreamWriter outputFileWriter  = new OutputStreamWriter(new FileOutputStream(outputFile));
			outputFileWriter.write(profileToEdit.toJSON().toString());
			outputFileWriter.close();

			// FileProvider turns the private file into a content URI that the receiving app can
			// read. The authority string has to match the provider declared for the app, or this
			// call throws and the export ends in the toast.
			uriToShare = FileProvider.getUriForFile(this, "com.brivavex.iQuad.files", outputFile);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (uriToShare != null) {
			// ACTION_SEND with EXTRA_STREAM passes the file itself, typed as JSON, to whichever
			// app the user picks in the chooser.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uriToShare);
			shareIntent.setType("application/json");
			startActivity(Intent.createChooser(shareIntent, MainActivity.viZion ? "viZion Custom Tuning Export" : "Quadzilla Custom Tuning Export"));
		} else {
			Toast.makeText(this, "Failed to export", Toast.LENGTH_SHORT).show();
		}
	}
}
