/*
 * Wraps one vehicle's description map and derives lists of sensors, categories, settings and
 * tuning items from its "parameters" section, building fresh QuadAttribute objects on every call.
 * Sensor warning choices are kept in SharedPreferences under the vehicle name. updateSensor writes
 * them, clearSensors removes them, and getSensors reads them back through getStoredSensorData to
 * override the loaded defaults. The parameter lookups read info, which only the map constructor
 * sets.
 */
package com.brivavex.iQuad.vehicle;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import com.brivavex.iQuad.MainActivity;
import org.apache.commons.lang3.tuple.Triple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle {

    /**
     * Name of the SharedPreferences file whose keys are vehicle names and whose values are JSON
     * objects mapping sensor names to [rule, value, alert] arrays.
     */
    public static final String STORED_SENSORS = "iQuadStoredSensors";

    public String name;
	public String url;
    public String version;
	public String DTC;
    public String smarty;
	public HashMap<Object, Object> info;
    public Boolean updateAvailable;
	
	public Vehicle() {
		name = null;
		url = null;
        version = null;
		DTC = null;
		info = null;
		updateAvailable = new Boolean(false);
	}
	
	/**
	 * Keeps the whole map as info; the vehicle name comes from the "vehicle" key.
	 */
	public Vehicle(HashMap<Object, Object> m) {
		name = (String) m.get("vehicle");
		url = (String) m.get("url");
        version = (String) m.get("version");
		DTC = (String) m.get("DTC");
        smarty = (String) m.get("smarty");
		info = m;
		updateAvailable = new Boolean(false);
	}
	
	/**
	 * Orders vehicles by name; both names must be non-null.
	 */
	public int compare(Vehicle that) {
	   return this.name.compareTo(that.name);
	}

    /**
     * Turns each map in parameters[which] into a QuadAttributeGroup; a missing array gives an
     * empty list, but a missing parameters map throws.
     */
    private ArrayList<QuadAttributeGroup> getGroupArray(String which) {

        ArrayList<QuadAttributeGroup> finalItems = new ArrayList<QuadAttributeGroup>();
        HashMap<Object,Object> parametersMap = (HashMap<Object,Object>) info.get("parameters");
        ArrayList<Object> parametersArray = (ArrayList<Object>) parametersMap.get(which);
        if (parametersArray == null) {
            return finalItems;
        }
        int j = 0;
        int count = parametersArray.size();
        while (j < count) {
            HashMap<Object,Object> m = (HashMap<Object,Object>)parametersArray.get(j);
            QuadAttributeGroup param = new QuadAttributeGroup();
            param.loadAttributes(m);
            finalItems.add(param);
            j += 1;
        }
        return finalItems;

    }

    /**
     * Builds attributes from one parameters array. "categories" reads the "sensors" array and
     * keeps only items with a category, while "sensors" keeps only items without one, so the two
     * calls split one array. Other names, such as "settings", keep every item.
     */
    private ArrayList<QuadAttribute> getParamArray(String which) {

        ArrayList<QuadAttribute> finalItems = new ArrayList<QuadAttribute>();
        HashMap<Object,Object> parametersMap = (HashMap<Object,Object>) info.get("parameters");
        // "categories" array is really just print info found in "sensors" array
        String key = which;
        if (which.equals("categories")) {
            key = "sensors";
        }
        ArrayList<Object> parametersArray = (ArrayList<Object>) parametersMap.get(key);
        if (parametersArray == null) {
            return finalItems;
        }
        int j = 0;
        int count = parametersArray.size();
        while (j < count) {
            HashMap<Object,Object> m = (HashMap<Object,Object>)parametersArray.get(j);
            QuadAttribute param = new QuadAttribute();
            param.loadAttributes(m);
            // Each check below can only set an exclusion, never clear one set by an earlier check.
            boolean excludeItem = false;
            // Check for Smarty on viZion
            if (MainActivity.viZion &&
                MainActivity.smarty &&
                param.aid == MainActivity.WARM_UP_MODE_AID) {
                // If there is no power level selector remove this param
                QuadAttribute powerLevel = getPowerLevel();
                if (powerLevel == null) {
                    excludeItem = true;
                }
            }
            if (which.equals("sensors")) {
                if (param.category != null) {
                    excludeItem = true;
                }
            }
            if (which.equals("categories")) {
                if (param.category == null) {
                    excludeItem = true;
                }
            }
            if (!excludeItem) {
                finalItems.add(param);
            }
            j += 1;
        }
        return finalItems;

    }

    public void clearSensors(Context context)
    {
        // Mode 0 opens the file in private mode; commit writes synchronously.
        SharedPreferences settings = context.getSharedPreferences(STORED_SENSORS, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove( this.name );
        editor.commit();
    }

	public void updateSensor(Context context, QuadAttribute sensor)
    {
        SharedPreferences settings = context.getSharedPreferences(STORED_SENSORS, 0);
        SharedPreferences.Editor editor = settings.edit();

        JSONObject jsonObject = new JSONObject();
        // Entries for other sensors are kept; if the stored text fails to parse, the empty object
        // is used and replaces it on save.
        if(settings.contains(this.name)) {
            String json = settings.getString(this.name, "{}");
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {

            }
        }
        // Stored as a three-item array in the order getStoredSensorData reads it: rule, value,
        // alert.
        JSONArray warningValues = new JSONArray();
        warningValues.put(sensor.warningRule);
        warningValues.put(sensor.warningValue);
        warningValues.put(sensor.warningAlert);

        try {
            jsonObject.put(sensor.name, warningValues);
        } catch (JSONException e) {

        }
        // Entries are keyed by sensor name, so saving a second sensor with the same name replaces
        // the first.
        editor.putString(this.name, jsonObject.toString());
        editor.commit();
	}

    /**
     * Works on the stored overrides, so a sensor counts only when its effective rule is not
     * WARNING_RULE_NONE.
     */
    public ArrayList<QuadAttribute> getUpdateableSensors(Context context) {
        ArrayList<QuadAttribute> sensors = new ArrayList<QuadAttribute>();

        for (QuadAttribute quadAttribute : this.getSensors(context)) {
            if (quadAttribute.warningRule != QuadAttribute.WARNING_RULE_NONE) {
                sensors.add(quadAttribute);
            }
        }

        return sensors;
    }

	/**
	 * Reloads the sensor list and replaces each matching sensor's warning rule, value and alert
	 * with its stored triple, matched by sensor name; unmatched sensors keep the values from the
	 * map.
	 */
	public ArrayList<QuadAttribute> getSensors(Context context) {
        ArrayList<QuadAttribute> sensors = new ArrayList<QuadAttribute>();
        HashMap<String, Triple<Integer, Integer, String>> warningRuleValues = getStoredSensorData(context);
        for (QuadAttribute quadAttribute : this.getParamArray("sensors")) {
            if (warningRuleValues.containsKey(quadAttribute.name)) {
                quadAttribute.warningRule = warningRuleValues.get(quadAttribute.name).getLeft();
                quadAttribute.warningValue = warningRuleValues.get(quadAttribute.name).getMiddle();
                quadAttribute.warningAlert = warningRuleValues.get(quadAttribute.name).getRight();
            }
            sensors.add(quadAttribute);
        }
		return sensors;
	}


    public ArrayList<QuadAttribute> getCategories() {
        return this.getParamArray("categories");
    }

    public ArrayList<QuadAttributeGroup> getTuningGroups() {
        return this.getGroupArray("tuning");
    }
    /**
     * Flattens all tuning groups into one list, in group order.
     */
    public ArrayList<QuadAttribute> getTuningItems()
    {
        ArrayList<QuadAttribute> tuningItems = new ArrayList<QuadAttribute>();
        for( QuadAttributeGroup tuningGroup : this.getTuningGroups() ) {
            tuningItems.addAll(tuningGroup.items);
        }
        return tuningItems;
    }
    /**
     * Linear search through freshly built tuning items; returns the first match by aid, or null
     * when none matches.
     */
    public QuadAttribute getTuning(int aid)
    {
        QuadAttribute tuningParam = null;
        ArrayList<QuadAttribute> tuningItems = this.getTuningItems();
        for(int j = 0;j < tuningItems.size();j++)
        {
            tuningParam = tuningItems.get(j);
            if(tuningParam.aid == aid)
            {
                break;
            }
            tuningParam = null;
        }

        return tuningParam;
    }

    public ArrayList<QuadAttribute> getSettings() {
        return this.getParamArray("settings");
    }
    /**
     * Reads this vehicle's stored JSON. A missing key or unparsable text gives an empty map, and
     * any entry that is not an array with integer first and second items is skipped.
     */
    private HashMap<String, Triple<Integer, Integer, String>> getStoredSensorData(Context context)
    {
        HashMap<String, Triple<Integer, Integer, String>> warningRuleValues = new HashMap<String, Triple<Integer, Integer, String>>();
        SharedPreferences settings = context.getSharedPreferences(STORED_SENSORS, 0);
        if(!settings.contains(this.name)) {
            return warningRuleValues;
        }

        String json = settings.getString(this.name, "{}");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            return warningRuleValues;
        }

        Iterator<String> keys = jsonObject.keys();
        while( keys.hasNext() )
        {
            String key = keys.next();

            try {
                JSONArray jsonArray = jsonObject.getJSONArray(key);
                // A three-item array carries an alert, kept only if it is a String; other lengths
                // give just rule and value. For example, [1, 80, "Hot"] becomes (1, 80, "Hot") and
                // [2, 10] becomes (2, 10, null).
                if (jsonArray.length() == 3) {
                    Object o = jsonArray.get(2);
                    String alert;
                    if (o != null && o.getClass() == String.class) {
                        alert = (String) o;
                    } else {
                        alert = null;
                    }
                    warningRuleValues.put(key, new ImmutableTriple<Integer, Integer, String>(jsonArray.getInt(0), jsonArray.getInt(1), alert));
                } else {
                    warningRuleValues.put(key, new ImmutableTriple<Integer, Integer, String>(jsonArray.getInt(0), jsonArray.getInt(1), null));
                }
            } catch (JSONException e) {

            }
        }
        return warningRuleValues;
    }

    /**
     * Loads a single attribute stored as a map under parameters[which]; returns null when the
     * parameters map or that entry is absent.
     */
    private QuadAttribute getParameterMap(String which) {
        QuadAttribute finalItem = null;
        HashMap<Object,Object> parametersMap = (HashMap<Object,Object>) info.get("parameters");

        if (parametersMap == null) {
            return finalItem;
        }

        HashMap<Object,Object> m = (HashMap<Object,Object>) parametersMap.get(which);
        if (m == null) {
            return finalItem;
        }

        finalItem = new QuadAttribute();
        finalItem.loadAttributes(m);

        return finalItem;
    }

    public QuadAttribute getCurrentGear() {
        return getParameterMap("currentGear");
    }

	/**
	 * Also used by getParamArray to decide whether to keep the warm-up mode item.
	 */
	public QuadAttribute getPowerLevel() {
		return getParameterMap("powerLevel");
	}

	public QuadAttribute getTorqueLock() {
		return getParameterMap("torqueLock");
	}

	public QuadAttribute getSootReg() {
		return getParameterMap("sootReg");
	}

	public QuadAttribute getSoxReg() {
		return getParameterMap("soxReg");
	}
}
