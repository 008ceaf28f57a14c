/*
 * Builds Vehicle objects from three sources: a JSON raw resource bundled with the app, a remote
 * list of per-vehicle JSON URLs, and two SharedPreferences files ("iQuadPrefs" for the current
 * vehicle, "iQuadStoredVehicles" for one JSON string per vehicle name). Every source goes through
 * parseJSONObject, which turns JSON into the nested HashMap/ArrayList/String tree the Vehicle
 * constructor takes, and toJSON writes such a tree (vehicle.info) back out for storage.
 * getVehicles ties these together: when online it downloads the remote vehicles and stores any
 * whose names are not yet stored. It then reloads the store, flags newer remote versions, merges
 * in the demo vehicle in name order and moves the primary vehicle to the front.
 * updateStoredVehicle overwrites one stored entry from the server and then rebuilds the list
 * through getVehicles.
 */
package com.brivavex.iQuad.vehicle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.brivavex.iQuad.MainActivity;
import com.brivavex.iQuad.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class VehicleDataSource {

    /**
     * Used when MainActivity.viZion is false; the system property iquad.vehicleListUrl replaces it
     * when set.
     */
    private static final String VEHICLE_LIST_URL = "https://www.vendor-tech.example/iquadv2/update.json";
    /**
     * Used when MainActivity.viZion is true; the system property iquad.vizionListUrl replaces it
     * when set.
     */
    private static final String VIZION_LIST_URL = "https://www.vendor-power.example/iquad1/update.json";
    /**
     * Key in the "iQuadPrefs" file under which the current vehicle's JSON string is kept.
     */
    public  static final String KEY_CURRENT_VEHICLE = "current_vehicle";
    /**
     * getVehicles compares this case-insensitively against vehicle names to choose which entry
     * goes first in the returned list.
     */
    private static final String PRIMARY_VEHICLE_NAME = "V2 Dodge 1998-2002";


    /*
     * Retrieve current vehicle from preferences.
     * If none is stored or it cannot be parsed, the default demo vehicle
     * is used and saved as the current vehicle.
    */
    public Vehicle getCurrentVehicle(Context context) {

        SharedPreferences curPrefs = context.getSharedPreferences("iQuadPrefs", Context.MODE_PRIVATE);
        Vehicle curVehicle = null;

        if (curPrefs.contains(KEY_CURRENT_VEHICLE)) {
            String jsonVehicle = curPrefs.getString(KEY_CURRENT_VEHICLE, null);

            JSONObject json = null;
            try {
                json = new JSONObject(jsonVehicle);
                HashMap jsonMap = new HashMap<Object, Object>();
                parseJSONObject(json, jsonMap);
                curVehicle = new Vehicle(jsonMap);
            } catch (JSONException e) {
                Log.e("iQuadDebug", "getCurrentVehicle: Error Parsing", e);
                e.printStackTrace();
            }
        }
        // Reached both when no vehicle is stored and when the stored JSON failed to parse, so a
        // bad entry is replaced by the demo vehicle.
        if (curVehicle == null) {
            curVehicle = getDefaultDemoVehicle(context);

            // Saving the demo vehicle here means later calls parse it from preferences instead of
            // taking this fallback path again.
            String jsonDefault = VehicleDataSource.toJSON(null, curVehicle.info).toString();
            SharedPreferences.Editor editor = curPrefs.edit();
            editor.putString(KEY_CURRENT_VEHICLE, jsonDefault);
            editor.commit();
        }
        return curVehicle;
    }

    /**
     * Recursively copies a JSON object into jsonMap: nested objects become HashMaps, arrays become
     * ArrayLists of HashMaps or Strings, and every other value is stored as its optString text.
     * For example {"a":{"b":1},"c":[{"d":"x"},2]} becomes {a={b="1"}, c=[{d="x"}, "2"]}.
     */
    public static void parseJSONObject(JSONObject json, HashMap<Object, Object> jsonMap) {

        JSONArray names = json.names();
        for (int i = 0; i < names.length(); i++) {
            String name = names.optString(i);
            // optJSONObject and optJSONArray return null on a type mismatch, so each value is
            // tried as an object, then as an array, then as a scalar.
            JSONObject obj = json.optJSONObject(name);
            if (obj != null) {
                HashMap childJSONMap = new HashMap<Object, Object>();
                parseJSONObject(obj, childJSONMap);
                jsonMap.put(name, childJSONMap);
            } else {
                JSONArray array = json.optJSONArray(name);
                if (array != null) {
                    ArrayList values = new ArrayList();
                    for (int j =0; j<array.length(); j++) {
                        JSONObject arrObj = array.optJSONObject(j);
                        if (arrObj != null) {
                            HashMap childJSONMap = new HashMap<Object, Object>();
                            parseJSONObject(arrObj, childJSONMap);
                            values.add(childJSONMap);
                        } else {
                            String value = array.optString(j);
                            if (value != null) {
                                values.add(value);
                            }
                        }
                    }
                    jsonMap.put(name, values);
                } else {
                    String data = json.optString(name);
                    if (data != null) {
                        jsonMap.put(name, data);
                    }
                }
            }
        }
    }

    /**
     * Inverse of parseJSONObject: writes one map as a JSON object into json and returns it. Keys
     * are cast to String, and key order follows HashMap iteration, which is not fixed.
     */
    public static JSONStringer toJSON(JSONStringer json, HashMap<Object, Object> map) {
        Object key, val;
        // Recursive calls pass the same stringer in, so nested objects are appended to one output.
        // Callers start with null to get a fresh stringer.
        if (json == null)
           json = new JSONStringer();
       try {
            json.object();

            for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
                key = iterator.next();
                json.key((String) key);
                val = map.get(key);
                // Scalars parsed by parseJSONObject are Strings, so a round trip turns {"b":1}
                // into {"b":"1"}.
                if (val instanceof String) {
                    json.value(val);
                } else if (val instanceof ArrayList) {
                    json.array();
                    for(Object n : (ArrayList)val) {
                        if (n instanceof HashMap) {
                            // A map inside a list is written as a nested object element of the
                            // array.
                            toJSON(json, (HashMap)n);
                        } else {
                            json.value(n);
                        }
                    }
                    json.endArray();
                } else if (val instanceof HashMap) {
                    // A map value becomes a nested object for this key.
                    toJSON(json, (HashMap) val);
                }
            }
            json.endObject();
       } catch (JSONException e) {
           // On a JSONException the stringer is returned as it stands, so the output may be
           // incomplete.
           Log.e("iQuadDebug", "toJSON: Error Parsing", e);
       }
        return json;
    }

    public Vehicle getDefaultDemoVehicle(Context context) {
        // Prefers the resources held by MainActivity and falls back to the context's own resources
        // when that returns null.
        Resources resources = MainActivity.getOurResources();
        if (resources == null)
           resources = context.getResources();

        InputStream inputStream = resources.openRawResource(R.raw.vehicle);
        String jsonStr = "";

        Vehicle demoVehicle = null;
        try {
            // The buffer is sized from available() and filled with a single read, so the whole
            // file is treated as one JSON text.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            // Bytes are decoded with the platform default charset.
            jsonStr = new String(buffer);
            HashMap jsonMap = new HashMap<Object, Object>();
            JSONObject json = null;
            try {
                json = new JSONObject(jsonStr);
                parseJSONObject(json, jsonMap);
                demoVehicle = new Vehicle(jsonMap);
            } catch (JSONException e) {
                Log.e("iQuadDebug", "Error Parsing", e);
            }
            inputStream.close();
        } catch (IOException e) {
            Log.e("iQuadDebug", "Read failure", e);
        }
        // Returns null when the resource cannot be read or does not parse.
        return demoVehicle;
    }

    /**
     * Downloads in two stages: first a JSON array of objects carrying a "url" field, then each of
     * those URLs, whose body is parsed as one vehicle. Never returns null; whatever was collected
     * before a failure is returned.
     */
    public ArrayList<Vehicle> remoteVehicles() {
        ArrayList<Vehicle> remote = new ArrayList<Vehicle>();
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        try {
            /* pick the vehicle list for the connected product */
            URL url = null;
            if (MainActivity.viZion)
                url = new URL(System.getProperty("iquad.vizionListUrl", VIZION_LIST_URL));
            else
                url = new URL(System.getProperty("iquad.vehicleListUrl", VEHICLE_LIST_URL));

            urlConnection = (HttpURLConnection) url.openConnection();

                /* To get the server response back */
                inputStream = urlConnection.getInputStream();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                String line = "";
                StringBuilder response = new StringBuilder();

                // readLine drops line breaks, which does not change the meaning of the JSON text.
                while((line = bufferedReader.readLine()) != null){
                    response.append(line);
                }

                inputStream.close();
                urlConnection.disconnect();

                String jsonContents = response.toString();

                /* the list holds a url per vehicle; download and parse each one */
                try {

                    JSONArray results = new JSONArray(jsonContents);
                    for(int i = 0; i < results.length(); i++) {
                        JSONObject singleVehicle = results.optJSONObject(i);
                        // optString gives "" when "url" is absent. new URL("") then throws, which
                        // the outer catch logs, ending the loop with the vehicles gathered so far.
                        String url2 = singleVehicle.optString("url");
                        if (url2 != null) {
                            // A failure on any single entry (a bad URL, an HTTP error, a
                            // non-object element) stops the whole loop rather than skipping that
                            // entry.
                            URL url3 = new URL(url2);
                            HttpURLConnection urlConnection2 = (HttpURLConnection) url3.openConnection();
                            if (urlConnection2 != null) {
                                inputStream = urlConnection2.getInputStream();
                                BufferedReader bufferedReader2 = new BufferedReader(new InputStreamReader(inputStream));

                                String line2 = "";
                                StringBuilder response2 = new StringBuilder();

                                while((line2 = bufferedReader2.readLine()) != null){
                                    response2.append(line2);
                                }
                                inputStream.close();
                                urlConnection2.disconnect();

                                String str = response2.toString();
                                HashMap vehicleMap = new HashMap<Object, Object>();
                                JSONObject vehicleJSON = new JSONObject(str);
                                parseJSONObject(vehicleJSON, vehicleMap);
                                Vehicle vehicle = new Vehicle(vehicleMap);
                                remote.add(vehicle);
                            }
                        }
                    }
                    return remote;
                }
                catch(JSONException e) {
                    // A parse error in the list or in one vehicle body ends the loop; the partial
                    // list is returned below.
                    Log.e("iQuadDebug", "Error Parsing", e);
                }

        } catch(Exception e) {
            Log.e("iQuadDebug", "Error in network call", e);
        }

        return remote;
    }

    /**
     * Each preference entry holds one vehicle's JSON. Entries that do not parse are logged and
     * skipped. Returns null, not an empty list, when nothing is stored.
     */
    public ArrayList<Vehicle> storedVehicles(Context context) {

        SharedPreferences storedPrefs = context.getSharedPreferences("iQuadStoredVehicles", Context.MODE_PRIVATE);

        Vehicle oneVehicle;
        if (storedPrefs != null) {
            Map prefsMap = storedPrefs.getAll();
            if (prefsMap != null && prefsMap.size() > 0) {
                ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
                // Key order from getAll is not defined; getVehicles sorts the results with
                // addVehicleSorted.
                Object[] keys = prefsMap.keySet().toArray();
                for (int i = 0; i < keys.length; i++) {
                    // The cast expects every value in this preferences file to be a String.
                    String jsonVehicle = (String)prefsMap.get(keys[i]);
                    try {
                        JSONObject json = new JSONObject(jsonVehicle);
                        HashMap jsonMap = new HashMap<Object, Object>();
                        parseJSONObject(json, jsonMap);
                        oneVehicle = new Vehicle(jsonMap);
                        vehicles.add(oneVehicle);
                    } catch (JSONException e) {
                        Log.e("iQuadDebug", "Stored Vehicle JSON error", e);
                        e.printStackTrace();
                    }
                }
                return vehicles;
            }
        }
        return null;
    }

    // Add in place while maintaining order
    private void addVehicleSorted(ArrayList<Vehicle> storedVehicles, Vehicle vehicle) {
        // Inserts before the first element whose name compares greater, ignoring case, so a sorted
        // list stays sorted and equal names go after existing ones. For example, adding "charlie"
        // to [Alpha, Delta] puts it at index 1, since "Delta" compares greater.
        boolean added = false;

        if (!storedVehicles.isEmpty()) {
            int i;
            for (i = 0; i < storedVehicles.size(); i++) {
                if (storedVehicles.get(i).name.compareToIgnoreCase(vehicle.name) > 0) {
                    storedVehicles.add(i, vehicle);
                    added = true;
                    break;
                }
            }
            if (! added) {
                storedVehicles.add(vehicle);
            }
        } else {
            storedVehicles.add(vehicle);
        }
    }

    /**
     * True only for the CONNECTED state; no active network or a CONNECTING state gives false.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        }
        return false;
    }

    /**
     * Returns stored vehicles plus the demo vehicle, sorted by name, with the primary vehicle
     * first. Stored entries are only added, never overwritten, here; newer remote versions are
     * only flagged.
     */
    public ArrayList<Vehicle> getVehicles (Context context) {

        ArrayList<Vehicle> complete = new ArrayList<Vehicle>();

        SharedPreferences storedPrefs = context.getSharedPreferences("iQuadStoredVehicles", Context.MODE_PRIVATE);
        SharedPreferences.Editor storedEditor = storedPrefs.edit();

        Vehicle displayVehicle;

        ArrayList<Vehicle> remotes;
        // When offline, nothing is downloaded or stored and no update flags are set below.
        if (isOnline(context)) {
            remotes = remoteVehicles();
        } else {
            remotes = null;
        }
        ArrayList<Vehicle> locals = storedVehicles(context);
        // store remote vehicles that are not stored yet
        if (remotes != null && remotes.size() > 0) {
            // First run with an empty store: every remote vehicle is saved under its name with a
            // single commit. Duplicate names keep the last one written.
            if (locals == null || locals.size() == 0) {
                for (int i = 0; i < remotes.size(); i++) {
                    Vehicle remote = remotes.get(i);
                    String jsonStore = VehicleDataSource.toJSON(null, remote.info).toString();
                    storedEditor.putString(remote.name, jsonStore);
                }
                storedEditor.commit();
            } else { // merge check for new showing on server
                for (int i = 0; i < remotes.size(); i++) {
                    Vehicle remote = remotes.get(i);
                    int j;
                    // Exact, case-sensitive name search; reaching j == locals.size() means the
                    // remote vehicle is not stored yet.
                    for (j = 0; j < locals.size(); j++) {
                        if (locals.get(j).name.equals(remote.name)) {
                            break;
                        }
                    }
                    if (j == locals.size()) {
                        // not found in locals so add
                        String jsonStore = VehicleDataSource.toJSON(null, remote.info).toString();
                        storedEditor.putString(remote.name, jsonStore);
                        storedEditor.commit();
                    }
                }
            }
        }
        if (locals != null)
            locals.clear();
        // Reloading picks up the vehicles just stored, so they are included in the result.
        locals = storedVehicles(context);

        if (locals != null && locals.size() > 0) {
            // flag stored vehicles whose remote version is newer
            for (int i = 0; i < locals.size(); i++){
                Vehicle local = locals.get(i);
                if (remotes != null) {
                    for (int j = 0; j < remotes.size(); j++) {
                        Vehicle remote = remotes.get(j);
                        if (local.name.equals(remote.name)) {
                            // Versions are compared as floats, so they must be numeric strings.
                            // For example, local "1.2" and remote "1.3" give 1.2 < 1.3 and set
                            // updateAvailable.
                            Float lVersion = new Float(local.version);
                            Float rVersion = new Float(remote.version);
                            if (lVersion < rVersion) {
                                local.updateAvailable = true;
                            }
                            break;
                        }
                    }
                }
                // Each stored vehicle is added whether or not a remote match exists.
                addVehicleSorted(complete, local);
            }

        }
        // Add default demo vehicle to list
        displayVehicle = getDefaultDemoVehicle(context);
        addVehicleSorted(complete, displayVehicle);

        // Search for primary, preferred vehicle
        for (int i=0; i < complete.size(); i++) {
            Vehicle detected =  complete.get(i);
            if (detected.name != null && detected.name.equalsIgnoreCase(PRIMARY_VEHICLE_NAME)) {
                if (i != 0) {
                    // found, so move it to the front
                    complete.remove(i);
                    complete.add(0, detected);
                }
                break;
            }
        }
        return complete;
    }

    /**
     * Replaces the stored JSON for the remote vehicle whose name exactly matches vehicle.name,
     * then returns the rebuilt list. If no name matches, nothing changes but the list is still
     * rebuilt. Returns null when offline.
     */
    public ArrayList<Vehicle> updateStoredVehicle(Context context, Vehicle vehicle) {

        if (isOnline(context)) {

            // The server is read here and again inside getVehicles, so the remote list is
            // downloaded twice per call.
            ArrayList<Vehicle> remoteVehicles = remoteVehicles();

            SharedPreferences storedPrefs = context.getSharedPreferences("iQuadStoredVehicles", Context.MODE_PRIVATE);
            SharedPreferences.Editor storedEditor = storedPrefs.edit();

            for (int i = 0; i < remoteVehicles.size(); i++) {
                Vehicle remote = remoteVehicles.get(i);
                if (vehicle.name.equals(remote.name)) {
           /*
            * select this name and save it to SharedPreferences
            */
                    storedEditor.remove(vehicle.name);
                    // Writing under the same name key replaces the older stored version that
                    // getVehicles had only flagged.
                    String jsonStore = VehicleDataSource.toJSON(null, remote.info).toString();
                    storedEditor.putString(remote.name, jsonStore);
                    break;

                }
            }
            storedEditor.commit();

            // return the refreshed vehicle list
            return getVehicles(context);
        }
        return null;
    }

}
