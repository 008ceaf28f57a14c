package com.brivavex.iQuad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivavex.iQuad.vehicle.TuningProfile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeMap;

public class CustomTuningActivity extends QuadActivity {
	
	public static final int REQUEST_NEW_PROFILE = 1;
	public static final int REQUEST_EDIT_PROFILE = 2;
	public static final int REQUEST_IMPORT_PROFILE = 3;
	
	private ArrayList<TuningProfile> profiles = new ArrayList<TuningProfile>();
	private TuningProfileAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tuningprofiles);
		
		TextView headerTitle = (TextView) findViewById(R.id.menu_title);
		headerTitle.setText(R.string.main_menu_option_custom_tuning);
		
		Button newButt = (Button) findViewById(R.id.btnNew);
		newButt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CustomTuningActivity.this, NewTuningProfileNameActivity.class);
				startActivityForResult(intent, REQUEST_NEW_PROFILE);
			}
		});
		
		ListView profileList = (ListView) findViewById(R.id.listTuningProfiles);
		adapter = new TuningProfileAdapter(this, profiles);
		profileList.setAdapter(adapter);
		profileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				onProfileClick(profiles.get(position));
			}
		});
		loadProfiles();
		
		// Opened with a tuning file: import it under a new name
		Uri uri = getIntent().getData();
		if (uri != null) {
			importProfile(uri);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		String profileName = null;
		String profileJSON = null;
		if (requestCode == REQUEST_NEW_PROFILE) {
			profileName = data.getStringExtra(NewTuningProfileNameActivity.NEW_PROFILE_NAME);
			profileJSON = new TuningProfile(profileName, MainActivity.theCurrentVehicle).toJSON().toString();
		} else if (requestCode == REQUEST_EDIT_PROFILE) {
			profileName = data.getStringExtra("profileName");
			profileJSON = data.getStringExtra("profile");
		} else if (requestCode == REQUEST_IMPORT_PROFILE) {
			profileName = data.getStringExtra(NewTuningProfileNameActivity.NEW_PROFILE_NAME);
			profileJSON = data.getStringExtra(NewTuningProfileNameActivity.NEW_PROFILE_JSON);
		}
		if (profileName != null) {
			SharedPreferences.Editor editor = getSharedPreferences(MainActivity.TUNING_PROFILES_LIST, 0).edit();
			editor.putString(profileName, profileJSON);
			editor.commit();
			loadProfiles();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("iQuadDebug", "Back from Custom Tuning!");
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// the stored profiles of the current vehicle, by name
	private void loadProfiles() {
		profiles.clear();
		TreeMap<String, ?> stored = new TreeMap<String, Object>(getSharedPreferences(MainActivity.TUNING_PROFILES_LIST, 0).getAll());
		for (Object json : stored.values()) {
			TuningProfile profile = new TuningProfile((String) json);
			if (MainActivity.theCurrentVehicle.name.equals(profile.vehicleName)) {
				profiles.add(profile);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	private void onProfileClick(final TuningProfile profile) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(profile.profileName);
		builder.setItems(new String[] { "Activate", "Edit" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					activateProfile(profile);
				} else {
					Intent intent = new Intent(CustomTuningActivity.this, EditTuningProfileActivity.class);
					intent.putExtra("profile", profile.toJSON().toString());
					startActivityForResult(intent, REQUEST_EDIT_PROFILE);
				}
			}
		});
		builder.show();
	}
	
	private void activateProfile(TuningProfile profile) {
		SharedPreferences.Editor editor = getSharedPreferences(MainActivity.APP_PREFS, 0).edit();
		editor.putString(MainActivity.CURRENT_TUNING_PROFILE, profile.profileName);
		editor.commit();
		MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_TUNING_CHANGE, 0, -1).sendToTarget();
		setResult(RESULT_OK);
		finish();
	}
	
	private void importProfile(Uri uri) {
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			in.close();
			
			Intent intent = new Intent(this, NewTuningProfileNameActivity.class);
			intent.putExtra("profile", out.toString("UTF-8"));
			startActivityForResult(intent, REQUEST_IMPORT_PROFILE);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Failed to import", Toast.LENGTH_SHORT).show();
		}
	}
	
	private class TuningProfileAdapter extends ArrayAdapter<TuningProfile> {
		Context context = null;
		
		public TuningProfileAdapter(Context context, ArrayList<TuningProfile> objects) {
			super(context, android.R.layout.simple_list_item_1, objects);
			this.context = context;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.selection_cell, null);
			
			String activeProfile = getSharedPreferences(MainActivity.APP_PREFS, 0).getString(MainActivity.CURRENT_TUNING_PROFILE, null);
			String profileName = getItem(position).profileName;
			
			TextView sName = (TextView) row.findViewById(R.id.setting_name);
			sName.setText(profileName);
			sName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			row.findViewById(R.id.setting_value).setVisibility(View.GONE);
			
			ImageView tick = (ImageView) row.findViewById(R.id.setting_state);
			tick.setImageResource(R.drawable.checkmark);
			tick.setVisibility(profileName.equals(activeProfile) ? View.VISIBLE : View.INVISIBLE);
			
			return row;
		}
	}

}
