/*
 * Adapts a list of attributes into settings rows that show a name, a current value with unit, and
 * an enable toggle. Values and enabled state are read from two private preference files, keyed by
 * the attribute's aid as text. A toggle tap passes the row position and new state to the hosting
 * `SettingsActivity`, so the adapter must be given that activity as its context.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.util.ArrayList;

public class QuadAttributeAdapter extends ArrayAdapter<QuadAttribute> {
	
    Context context = null;
    ArrayList<QuadAttribute> attrList = null;
    ArrayList<View> rowButtonView = null;
    SharedPreferences currentAidEnabled;
    SharedPreferences.Editor currentAidEnabledEd;
    SharedPreferences currentAidSettings;
    SharedPreferences.Editor currentAidSettingsEd;
	
	/**
	 * Keeps the caller's list, so rows reflect whatever that list holds when they are drawn.
	 */
	public QuadAttributeAdapter(Context ctx, ArrayList<QuadAttribute> attributes)
	{
		super(ctx, android.R.layout.simple_list_item_1, attributes);
		attrList = attributes;
		context = ctx;
		rowButtonView = new ArrayList<View>();
		
		currentAidEnabled = this.context.getSharedPreferences("iQuadCurrentAidEnabled", Context.MODE_PRIVATE);
		currentAidEnabledEd = currentAidEnabled.edit();
		
		currentAidSettings = this.context.getSharedPreferences("iQuadCurrentAidSettings", Context.MODE_PRIVATE);
		currentAidSettingsEd = currentAidSettings.edit();

	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        QuadAttribute qa = attrList.get(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and `convertView` is ignored, so no state carries
        // over between rows.
        View row = inflater.inflate(R.layout.setting_cell, null);
        TextView label = (TextView) row.findViewById(R.id.setting_name);
        label.setText(qa.name);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        label = (TextView) row.findViewById(R.id.setting_value);
        // A missing setting shows as "0". For example, a stored "3" with a unit "U" displays "3
        // U".
        String curVal = currentAidSettings.getString(qa.aid.toString(), "0");
        label.setText(String.format("%s %s", curVal, qa.unit));
        // The position stored in the tag lets the shared click handler know which attribute was
        // toggled.
        row.findViewById(R.id.setting_state).setTag(position);
        ToggleButton togBut = (ToggleButton) row.findViewById(R.id.setting_state);
        // Presence of the key alone marks the attribute enabled, and the stored value is not read.
        if (currentAidEnabled.contains(qa.aid.toString()))
        	togBut.setChecked(true);
        else
        	togBut.setChecked(false);
        // and set up to handle when the button is clicked
        togBut.setOnClickListener(
        		new View.OnClickListener()
		        {
		            @Override
		            public void onClick(View v) 
		            {
		            	int position = (Integer) v.getTag();
		            	ToggleButton toggle = (ToggleButton) v;
		        		((SettingsActivity) context).attributeToggled(position, toggle.isChecked());
		            	
		            }
		        }
        );
    	// A null or false `toggable` hides the toggle. Only true shows it.
    	if (qa.toggable == null)
    		row.findViewById(R.id.setting_state).setVisibility(View.GONE);
    	else if (!qa.toggable)
    		row.findViewById(R.id.setting_state).setVisibility(View.GONE);
    	else
    		row.findViewById(R.id.setting_state).setVisibility(View.VISIBLE);
    	
        return row;
    }
    
}
