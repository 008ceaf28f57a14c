/*
 * Describes one displayable vehicle value (a sensor, setting or tuning item) loaded from a loosely
 * typed map, and can write itself back out as JSON. loadAttributes fills the public fields and
 * applies defaults for missing numeric keys. It then picks a formatter from formatterType using
 * the already parsed offset, multiplyFactor and decimalDigits, so those fields must be set before
 * the switch runs. toJSON emits the same keys loadAttributes reads, with numbers written as
 * strings, so its output can be read back once turned into such a map. The unit lookup table is a
 * static map shared by every instance and rebuilt by each constructor.
 */
package com.brivavex.iQuad.vehicle;

import android.util.Log;

import com.brivavex.iQuad.AVFormatter.AVBooleanFormatter;
import com.brivavex.iQuad.AVFormatter.AVDriveTrainInfoFormatter;
import com.brivavex.iQuad.AVFormatter.AVFormatter;
import com.brivavex.iQuad.AVFormatter.AVGearFormatter;
import com.brivavex.iQuad.AVFormatter.AVNumberFormatter;
import com.brivavex.iQuad.AVFormatter.AVPowerLevelFormatter;
import com.brivavex.iQuad.AVFormatter.AVThreeCharBooleanFormatter;
import com.brivavex.iQuad.AVFormatter.AVThreeCharTurboFormatter;
import com.brivavex.iQuad.AVFormatter.AVTimeFormatter;
import com.brivavex.iQuad.AVFormatter.AVTwoCharBooleanFormatter;
import com.brivavex.iQuad.AVFormatter.AVTwoCharGearFormatter;
import com.brivavex.iQuad.AVFormatter.AVVehicleSpeedFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONStringer;

public class QuadAttribute {

    /**
     * Codes stored in formatterType and read from the "formatter" key; loadAttributes turns each
     * code into a formatter instance.
     */
    public static final int AVFormatterTypeSimple = 0;
    public static final int AVFormatterTypeBoolean = 1;
    public static final int AVFormatterTypeGear = 2;
    public static final int AVFormatterTypePowerLevelFormatter = 3;
    public static final int AVFormatterTypeTwoCharBoolean = 4;
    public static final int AVFormatterTypeTwoCharGear = 5;
    public static final int AVFormatterTypeThreeCharBoolean = 6;
    public static final int AVFormatterTypeThreeCharTurbo = 7;
    public static final int AVFormatterTypeDriveTrainInfo = 8;
    public static final int AVFormatterTypeVehicleSpeed = 9;
    public static final int AVFormatterTypeTime = 10;

    /**
     * Codes stored in warningRule; loadAttributes defaults to WARNING_RULE_NONE, and
     * Vehicle.getUpdateableSensors keeps only sensors whose rule differs from it.
     */
    public static final int	WARNING_RULE_NONE = 0;
    public static final int WARNING_RULE_GREATER_OR_EQUAL = 1;
    public static final int WARNING_RULE_LESS_OR_EQUAL = 2;
    public static final int WARNING_RULE_GREATER = 3;
    public static final int WARNING_RULE_LESS = 4;
    public static final int WARNING_RULE_OFF = 100;


    /**
     * Maps raw unit codes to display text; being static, it is shared by all instances and
     * replaced whenever a new instance is built.
     */
    private static HashMap shortUnitDescriptions;

    /**
     * Attribute id parsed from the "aid" key; Vehicle matches on it in getTuning and when checking
     * for the warm-up mode id.
     */
    public Integer aid;
    public String name;
    public String category;
    public String unit;
    public Float maxValue;
    public Float minValue;
    public Float warningValueLow;
    public Float warningValueHigh;
    /**
     * warningRule, warningValue and warningAlert can be overridden from values stored per vehicle
     * by Vehicle.getSensors.
     */
    public Integer warningRule;
    public Integer warningValue;
    public String warningAlert;
    public Integer decimalDigits;
    public Integer offset;
    public Float multiplyFactor;
    public Integer formatterType;
    /**
     * Built by loadAttributes from formatterType; left as it was if the type code matches none of
     * the known cases.
     */
    public AVFormatter formatter;
    public String additionalUnit;
    public Float additionalMaxValue;
    public Float additionalMinValue;
    public Boolean toggable;
    /**
     * options/optionValues and options1/optionValues1 are taken from the map as given and written
     * back by toJSON as JSON string arrays.
     */
    public ArrayList<String> options;
    public ArrayList<String> optionValues;
    public ArrayList<String> options1;
    public ArrayList<String> optionValues1;
    public String minmax;
    public Boolean enabled;

    /**
     * Rebuilds the static table each time; the empty-string entry maps an empty unit to an empty
     * description.
     */
    private void initialize() {
        shortUnitDescriptions = new HashMap();
        shortUnitDescriptions.put("DEGF", "°F");
        shortUnitDescriptions.put("PSI", "PSI");
        shortUnitDescriptions.put("PERC", "%");
        shortUnitDescriptions.put("DEG", "°");
        shortUnitDescriptions.put("", "");
        shortUnitDescriptions.put("RPM", "RPM");
        shortUnitDescriptions.put("USEC", "microseconds");
        shortUnitDescriptions.put("SEC", "SEC");
        shortUnitDescriptions.put("INCHES", "INCHES");
    }

	public QuadAttribute() {
        initialize();
    }

    /**
     * Returns null for any code that is not in the table.
     */
    public String getUnitDescription(String unit) {
        return (String) shortUnitDescriptions.get(unit);
    }

	/**
	 * Copies values from a parsed map into the fields. Numeric values are read through toString,
	 * so they may arrive as strings or numbers; text that does not parse throws
	 * NumberFormatException. name, unit, minmax, additionalUnit and the option lists keep their
	 * previous values when their key is absent. category, the warning fields and the numeric
	 * fields are reset to their defaults instead.
	 */
	public void loadAttributes(HashMap<Object, Object> m) {

		if (m.containsKey("name")) {
			name = (String) m.get("name");
		}

        // Reset first so that a reloaded attribute without a category counts as uncategorised;
        // Vehicle.getParamArray splits sensors from categories on this field.
        category = null;
        if (m.containsKey("category")) {
            category = (String) m.get("category");
        }

		if (m.containsKey("unit")) {
            // A known code becomes its short description, for example "DEGF" becomes "°F", and an
            // unknown code is kept as given. Because toJSON writes the converted text, reloading
            // that output finds "°F" missing from the table and keeps it unchanged.
            unit = (String) shortUnitDescriptions.get( (String) m.get("unit"));
            if (unit == null) {
                unit = (String) m.get("unit");
            }
        }
        if (m.containsKey("minmax")) {
            minmax = (String) m.get("minmax");
        }

        if (m.containsKey("aid")) {
            // The aid value must be stored as a String here; a numeric object in the map would
            // fail the cast.
            aid = new Integer( (String) m.get("aid"));
		}

        if (m.containsKey("decimalDigits")) {
            decimalDigits = new Integer(m.get("decimalDigits").toString());
        } else {
            decimalDigits = new Integer(0);
        }

        if (m.containsKey("warningvaluelow")) {
            warningValueLow = new Float(m.get("warningvaluelow").toString());
        } else {
            warningValueLow = new Float(0);
        }

        if (m.containsKey("warningvaluehigh")) {
            warningValueHigh = new Float(m.get("warningvaluehigh").toString());
        } else {
            warningValueHigh = new Float(0);
        }

        if (m.containsKey("warningValue")) {
            warningValue = new Integer(m.get("warningValue").toString());
        } else {
            warningValue = new Integer(0);
        }

        if (m.containsKey("warningRule")) {
            warningRule = new Integer(m.get("warningRule").toString());
        } else {
            warningRule = new Integer(WARNING_RULE_NONE);
        }

        if (m.containsKey("warningAlert")) {
            Object o = m.get("warningAlert");
            // Only an exact String is kept; a value of any other type leaves the alert null.
            if (o != null && o.getClass() == String.class) {
                warningAlert = (String) o;
            } else {
                warningAlert = null;
            }
        } else {
            warningAlert = null;
        }

        if (m.containsKey("formatter")) {
            formatterType = new Integer(m.get("formatter").toString());
        } else {
            formatterType = new Integer(AVFormatterTypeSimple);
        }

        if (m.containsKey("offset")) {
            offset = new Integer(m.get("offset").toString());
        } else {
            offset = new Integer(0);
        }

        if (m.containsKey("minValue")) {
            minValue = new Float(m.get("minValue").toString());
        } else {
            minValue = new Float(0);
        }

        // maxValue defaults to 100 and multiplyFactor to 1, so a bare attribute scales 1:1 over 0
        // to 100; the other numeric defaults are 0.
        if (m.containsKey("maxValue")) {
            maxValue = new Float(m.get("maxValue").toString());
        } else {
            maxValue = new Float(100);
        }

        if (m.containsKey("additionalUnit")) {
            additionalUnit = (String) m.get("additionalUnit");
        }

        if (m.containsKey("additionalMinValue")) {
            additionalMinValue = new Float(m.get("additionalMinValue").toString());
        } else {
            additionalMinValue = new Float(0);
        }

        if (m.containsKey("additionalMaxValue")) {
            additionalMaxValue = new Float(m.get("additionalMaxValue").toString());
        } else {
            additionalMaxValue = new Float(0);
        }

        if (m.containsKey("multiplyFactor")) {
            multiplyFactor = new Float(m.get("multiplyFactor").toString());
        } else {
            multiplyFactor = new Float(1);
        }

        if (m.containsKey("toggable")) {
            // Parsed as text: only "true", in any letter case, gives true, and anything else gives
            // false.
            toggable = new Boolean(m.get("toggable").toString());
        } else {
            toggable = new Boolean(false);
        }

        if (m.containsKey("options")) {
            // Unchecked casts: the lists are assigned by reference and their elements are assumed
            // to be strings.
            options = (ArrayList<String>)m.get("options");
        }
        if (m.containsKey("options1")) {
            options1 = (ArrayList<String>)m.get("options1");
        }
        if (m.containsKey("optionValues")) {
            optionValues = (ArrayList<String>)m.get("optionValues");
        }
        if (m.containsKey("optionValues1")) {
            optionValues1 = (ArrayList<String>)m.get("optionValues1");
        }

        // Runs after all numeric fields are set, because the number, vehicle speed and three-char
        // boolean formatters take offset, multiplyFactor or decimalDigits at construction. For
        // example, formatter 9 with offset 0, factor 1.5 and 1 decimal digit builds an
        // AVVehicleSpeedFormatter from those three values.
        switch (formatterType) {
            case AVFormatterTypeSimple: {
                formatter = new AVNumberFormatter(offset, multiplyFactor, decimalDigits);
                break;
            }
            case AVFormatterTypeBoolean: {
                formatter = new AVBooleanFormatter();
                break;
            }
            case AVFormatterTypeTwoCharBoolean: {
                formatter = new AVTwoCharBooleanFormatter();
                break;
            }
            case AVFormatterTypeTwoCharGear: {
                formatter = new AVTwoCharGearFormatter();
                break;
            }
            case AVFormatterTypePowerLevelFormatter: {
                formatter = new AVPowerLevelFormatter();
                break;
            }
            case AVFormatterTypeThreeCharBoolean: {
                formatter = new AVThreeCharBooleanFormatter(decimalDigits);
                break;
            }
            case AVFormatterTypeThreeCharTurbo: {
                formatter = new AVThreeCharTurboFormatter();
                break;
            }
            case AVFormatterTypeGear: {
                formatter = new AVGearFormatter();
                break;
            }
            case AVFormatterTypeVehicleSpeed: {
                formatter = new AVVehicleSpeedFormatter(offset, multiplyFactor, decimalDigits);
                break;
            }
            case AVFormatterTypeDriveTrainInfo: {
                formatter = new AVDriveTrainInfoFormatter();
                break;
            }
            case AVFormatterTypeTime: {
                formatter = new AVTimeFormatter();
                break;
            }
        }
	}

    /**
     * Writes each non-null field into one JSON object using the key names loadAttributes expects,
     * including the lowercase warningvaluelow/warningvaluehigh and "formatter" for formatterType.
     * Numbers and booleans are written as strings, which loadAttributes accepts through toString.
     * On a JSONException the error is logged and the stringer is returned as built so far.
     */
    public JSONStringer toJSON() {
        JSONStringer json = new JSONStringer();

        try {
            json.object();

            if (name != null) {
                json.key("name");
                json.value(name);
            }
            if (aid != null) {
                json.key("aid");
                json.value(aid.toString());
            }
            if (category != null) {
                json.key("category");
                json.value(category);
            }
            if (unit != null) {
                json.key("unit");
                json.value(unit);
            }
            if (decimalDigits != null) {
                json.key("decimalDigits");
                json.value(decimalDigits.toString());
            }
            if (minValue != null) {
                json.key("minValue");
                json.value(minValue.toString());
            }
            if (maxValue != null) {
                json.key("maxValue");
                json.value(maxValue.toString());
            }
            if (minmax != null) {
                json.key("minmax");
                json.value(minmax);
            }
            if (warningValueLow != null) {
                json.key("warningvaluelow");
                json.value(warningValueLow.toString());
            }
            if (warningValueHigh != null) {
                json.key("warningvaluehigh");
                json.value(warningValueHigh.toString());
            }
            if (warningValue != null) {
                json.key("warningValue");
                json.value(warningValue.toString());
            }
            if (warningRule != null) {
                json.key("warningRule");
                json.value(warningRule.toString());
            }
            if (warningAlert != null) {
                json.key("warningAlert");
                json.value(warningAlert);
            }
            if (formatterType != null) {
                json.key("formatter");
                json.value(formatterType.toString());
            }
            if (offset != null) {
                json.key("offset");
                json.value(offset.toString());
            }
            if (additionalUnit != null) {
                json.key("additionalUnit");
                json.value(additionalUnit);
            }
            if (additionalMinValue != null) {
                json.key("additionalMinValue");
                json.value(additionalMinValue.toString());
            }
            if (additionalMaxValue != null) {
                json.key("additionalMaxValue");
                json.value(additionalMaxValue.toString());
            }
            if (multiplyFactor != null) {
                json.key("multiplyFactor");
                json.value(multiplyFactor.toString());
            }
            if (toggable != null) {
                json.key("toggable");
                json.value(toggable.toString());
            }
            // Each list becomes a JSON array of its strings; a null list writes no key, while an
            // empty list writes an empty array.
            if (options != null) {
                json.key("options");
                json.array();
                Iterator<String> iter = options.iterator();
                while (iter.hasNext()) {
                    json.value(iter.next());
                }
                json.endArray();
            }
            if (optionValues != null) {
                json.key("optionValues");
                json.array();
                Iterator<String> iter = optionValues.iterator();
                while (iter.hasNext()) {
                    json.value(iter.next());
                }
                json.endArray();
            }
            if (options1 != null) {
                json.key("options1");
                json.array();
                Iterator<String> iter = options1.iterator();
                while (iter.hasNext()) {
                    json.value(iter.next());
                }
                json.endArray();
            }
            if (optionValues1 != null) {
                json.key("optionValues1");
                json.array();
                Iterator<String> iter = optionValues1.iterator();
                while (iter.hasNext()) {
                    json.value(iter.next());
                }
                json.endArray();
            }
            json.endObject();
        } catch (JSONException e) {
            Log.e("iQuadDebug", "toJSON: Error Parsing", e);
        }

        return json;
    }

}
