/*
 * Holds a named group of attributes, such as a tuning group, with its numeric range settings, and
 * builds a QuadAttribute for each entry of the map's "items" list.
 */
package com.brivavex.iQuad.vehicle;

import java.util.ArrayList;
import java.util.HashMap;

public class QuadAttributeGroup {

	public String name;
	public String type;
	public String unit;
    public ArrayList<QuadAttribute> items;

    /**
     * These stay 0 on a new instance when the matching key is absent; values are parsed from their
     * text form.
     */
    public float defaultValue;
    public float highValue;
    public float lowValue;
    public float resolutionValue;

	public void loadAttributes(HashMap<Object, Object> m) {
		if (m.containsKey("name")) {
			name = (String) m.get("name");
		}
		if (m.containsKey("type")) {
			type = (String) m.get("type");
		}
		if (m.containsKey("unit")) {
			unit = (String) m.get("unit");
		}

        if (m.containsKey("default")) {
            defaultValue = Float.valueOf(m.get("default").toString());
        }
        if (m.containsKey("high")) {
            highValue = Float.valueOf(m.get("high").toString());
        }
        if (m.containsKey("low")) {
            lowValue = Float.valueOf(m.get("low").toString());
        }
        if (m.containsKey("resolution")) {
            resolutionValue = Float.valueOf(m.get("resolution").toString());
        }
        // The list is replaced on every load and a missing "items" key gives an empty list; each
        // entry must be a HashMap, which is handed to QuadAttribute.loadAttributes.
        items = new ArrayList<QuadAttribute>();
        ArrayList<Object> arrayList = (ArrayList<Object>) m.get("items");
        for (int i = 0; arrayList != null && i < arrayList.size(); i++) {
            QuadAttribute quadAttribute = new QuadAttribute();
            HashMap<Object, Object> valueMap = (HashMap<Object, Object>) arrayList.get(i);
            quadAttribute.loadAttributes(valueMap);
            items.add(quadAttribute);
        }
	}
	
}
