/*
 * Asks the user for a name for a new tuning profile and returns it to the caller. When the intent
 * carries a "profile" JSON extra, the screen works in import mode. In that mode it parses the
 * shared profile, pre-fills its name, and also returns the renamed profile as JSON. A name that
 * already exists as a key in the "iQuadTuningProfiles" preferences is refused with a dialog, and
 * the screen stays open.
 */
package com.brivavex.iQuad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivavex.iQuad.vehicle.TuningProfile;

public class NewTuningProfileNameActivity extends QuadActivity 
{
    /**
     * Result extra keys. The name is always set on success, and the JSON only when importing.
     */
    public static final String NEW_PROFILE_NAME = "newProfileName";
    public static final String NEW_PROFILE_JSON = "newProfileJSON";
    
	/**
	 * Non-null only in import mode. This decides the title, the pre-filled name and whether JSON
	 * is returned.
	 */
	private TuningProfile importedTuningProfile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_attribute);
		
		Intent intent = getIntent();
		String jsonString = intent.getStringExtra("profile");
		if (jsonString != null)
		{
			// We are importing a shared tuning
			importedTuningProfile = new TuningProfile(jsonString);
		}
		
		TextView tv = (TextView) this.findViewById(R.id.textTitle);
		if (importedTuningProfile != null)
			tv.setText("Import New Tuning Profile");
		else
			tv.setText("Create New Tuning Profile");
		tv = (TextView) this.findViewById(R.id.textInstruction);
		tv.setText("Enter a name for the new tuning profile.");
		
		final EditText editValue = (EditText) findViewById(R.id.editValue);
		editValue.setInputType(InputType.TYPE_CLASS_TEXT);
		
		if (importedTuningProfile != null)
			editValue.setText(importedTuningProfile.profileName);
        Button saveButton = (Button) findViewById(R.id.btnSave);
        
        final NewTuningProfileNameActivity hostActivity = this;
        saveButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(final View v) {

        		// Profiles are stored under their names as keys, so `contains` detects a duplicate
        		// name.
        		SharedPreferences tuneProfiles = getSharedPreferences("iQuadTuningProfiles", 0);
        		String profileName = editValue.getText().toString();
        		if (tuneProfiles.contains(profileName))
        		{       		    AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        		    builder.setMessage("There is already a profile with this name.")
        		           .setCancelable(false)
        		           .setNegativeButton("OK", new DialogInterface.OnClickListener() 
        		           	{
        		               public void onClick(DialogInterface dialog, int id) 
        		               {
        		                   dialog.cancel();
        		               }
        		           });
        		    builder.show();
        		}
        		else
        		{
	    	    	Intent resultIntent = new Intent();
	    	    	resultIntent.putExtra(NEW_PROFILE_NAME, profileName);
	    	    	if (importedTuningProfile != null)
	    	    	{
	    	    		// The parsed profile takes the typed name before it is serialized, so the
	    	    		// returned JSON matches the returned name.
	    	    		importedTuningProfile.profileName = profileName;
	    	    		resultIntent.putExtra(NEW_PROFILE_JSON, importedTuningProfile.toJSON().toString());
	    	    	}

	    	    	setResult(RESULT_OK, resultIntent);
            		finish();
        		}
            }
        });
        
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Log.d("iQuadDebug", "Back from Settings!");

	    	// Back leaves with `RESULT_CANCELED` and no extras, so the caller creates or imports
	    	// nothing.
	    	this.setResult(RESULT_CANCELED);
	        finish();
	        return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
