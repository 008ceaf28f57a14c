/*
 * Stores a named set of tuning settings for one vehicle and converts it to and from a JSON string.
 * The string constructor parses the JSON into a map through VehicleDataSource.parseJSONObject,
 * then reads the profile name, vehicle name and settings map out of it. toJSON writes those three
 * keys back, using VehicleDataSource.toJSON for the settings.
 */
package com.brivavex.iQuad.vehicle;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class TuningProfile {

	public static final String KEY_PROFILE_NAME = "profileName";
	public static final String KEY_VEHICLE_NAME = "vehicleName";
	public static final String KEY_SETTING_MAP = "settingsMap";

	public String profileName = null;
	public String vehicleName = null;

	// Hash map of the stored settings
	public HashMap<Object, Object> settingsMap = null;
	
	
	public TuningProfile() {
		settingsMap = new HashMap<Object, Object>();
	}

	/**
	 * Keeps only the vehicle's name; vehicle must be non-null.
	 */
	public TuningProfile(String profileName, Vehicle vehicle) {
		this.profileName = profileName;
		this.vehicleName = vehicle.name;
		this.settingsMap = new HashMap<Object, Object>();
	}
	
	/**
	 * On a JSONException the error is logged and the fields keep their initial null values,
	 * settingsMap included.
	 */
	public TuningProfile(String import_json_string) {
		
		try {
			JSONObject json = new JSONObject(import_json_string);		
			HashMap<Object, Object> map = new HashMap<Object, Object>();		 		
            VehicleDataSource.parseJSONObject(json, map);
			
			if (map.containsKey(KEY_PROFILE_NAME)) {
				this.profileName = (String) map.get(KEY_PROFILE_NAME);
			}
			if (map.containsKey(KEY_VEHICLE_NAME)) {
				this.vehicleName = (String) map.get(KEY_VEHICLE_NAME);			
			}			
			// If the profile does not contain settings do not provide a null response
			if (map.containsKey(KEY_SETTING_MAP)) {
				// Assumes the nested settings object was converted into a HashMap.
				this.settingsMap = (HashMap<Object, Object>) map.get(KEY_SETTING_MAP);
			} else {
				this.settingsMap = new HashMap<Object, Object>();				
			}
			
			
		} catch (JSONException e) {
			Log.e("iQuadDebug", "toJSON: Error Parsing", e);
		}

	}
	
	/**
	 * Both names are written even when null. The settings key is left out when the map is null or
	 * empty, and the string constructor turns that absence back into an empty map.
	 */
	public JSONStringer toJSON() {
		
		JSONStringer profileString = new JSONStringer();
		
		try {

			profileString.object();
			profileString.key(KEY_PROFILE_NAME);
			profileString.value(profileName);
			profileString.key(KEY_VEHICLE_NAME);
			profileString.value(vehicleName);
			if (settingsMap != null && settingsMap.size() > 0) {
				profileString.key(KEY_SETTING_MAP);
                VehicleDataSource.toJSON(profileString, settingsMap);
			}
			profileString.endObject();
			
		} catch (JSONException e) {
			Log.e("iQuadDebug", "toJSON: Error Parsing", e);
		}

		return profileString;
	}
}
