/*
 * Lets the user pick the current vehicle profile from a list. onCreate loads the profiles on a
 * background thread into the shared MainActivity.theVehicles while a progress dialog shows, then
 * posts back to the UI thread to bind the list. A confirmed tap goes through checkUpdateVehicle,
 * which may first download an update on another thread. It ends in changeVehicle, which saves the
 * choice, empties two settings stores and notifies MainActivity. The dialog field is shared by
 * loading, updating and onDestroy, and whichever dismisses it sets it to null so it is dismissed
 * only once.
 */
package com.brivavex.iQuad;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavex.iQuad.vehicle.Vehicle;
import com.brivavex.iQuad.vehicle.VehicleDataSource;

import java.util.ArrayList;

public class VehicleSelectionActivity extends ListActivity
{
	/**
	 * The progress dialog on screen, or null; null also tells a pending load callback that the
	 * screen has gone.
	 */
	ProgressDialog dialog;
	/**
	 * Created with the activity on the UI thread, so posted runnables run there and may touch
	 * views.
	 */
	final Handler handler = new Handler();

    /**
     * Must run on the UI thread after every replacement of MainActivity.theVehicles, because the
     * adapter wraps that list object itself and would otherwise keep showing the old one.
     */
    private void UpdateList()
    {
	    ArrayList<String> vehicleNamesArrayList;
	    
    	vehicleNamesArrayList = new ArrayList<String>();
	    
	    for (int i = 0; i < MainActivity.theVehicles.size(); i++) {
            vehicleNamesArrayList.add(MainActivity.theVehicles.get(i).name);
	    }
	    
	    setListAdapter(new VehicleSelectionAdapter(this, MainActivity.theVehicles));    	
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns RESULT_OK with an empty intent and consumes the key, so the caller gets a
        // normal result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("iQuadDebug", "Back!");
            setResult(RESULT_OK, new Intent());
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {	        
        super.onCreate(savedInstanceState);
        // Reuses the main menu layout with a new title and the app name blanked.
        setContentView(R.layout.mainmenu);
        //Sets up the title text views
        TextView pageTitle = (TextView) findViewById(R.id.menu_title);
        pageTitle.setText(R.string.main_menu_option_vehicle_selection);
        pageTitle = (TextView) findViewById(R.id.menu_app_name);
        pageTitle.setText("");

        dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);

        // Lets code inside the anonymous Thread reach the activity, since "this" there would be
        // the Thread.
        final VehicleSelectionActivity context = this;
        
        new Thread() {
            public void run() {
                // Runs off the UI thread; nothing touches the views until the posted runnable
                // below.
                MainActivity.theVehicles = new VehicleDataSource().getVehicles(context);

                handler.post(new Runnable() {
                    public void run() {
                        // the screen was closed while loading
                        if (dialog == null)
                            return;
                        dialog.dismiss();
                        // Cleared so onDestroy and changeVehicle don't dismiss it again.
                        dialog = null;

                        UpdateList();                        
                    }
                });                
            }
        }.start();          
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the window, and the null makes a
        // still-running load skip UpdateList.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps QuadActivity's static pause and resume hooks in step with this screen.
        QuadActivity.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        QuadActivity.activityResumed();
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id)
    {		
        // Nothing changes until the user confirms, and Cancel just closes the dialog.
        Log.d("iQuadDebug", "pos: " + position + " , id: " + id);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Warning");
        
        // Not cancelable, so back or an outside tap can't close it without a choice.
        builder.setMessage("Choosing a new vehicle profile will clear the sensors you have chosen.").setCancelable(false).setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                            // Passes the position rather than a Vehicle, so checkUpdateVehicle
                            // reads whatever the shared list holds at that index when the user
                            // confirms.
                            checkUpdateVehicle(l, position);
                    }
                });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void checkUpdateVehicle(final ListView l, final int pos)
    {
        // pos must be a valid index into the current shared list.
        final Vehicle newCurrentVehicle = MainActivity.theVehicles.get(pos);

        if (newCurrentVehicle.updateAvailable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final VehicleSelectionActivity context = this;

            builder.setMessage("An update for this vehicle is available.  Updating may clear some of your selected sensors. Do you want to download the update?").setCancelable(false).setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Qualified because the onClick parameter named dialog hides the
                            // field.
                            VehicleSelectionActivity.this.dialog = ProgressDialog.show(context, "", "Updating. Please wait...", true);

                            new Thread() {
                                public void run() {
                                    // updateStoredVehicle returns a whole new list, which replaces
                                    // the shared one.
                                    MainActivity.theVehicles = new VehicleDataSource().updateStoredVehicle(context, newCurrentVehicle);

                                    handler.post(new Runnable() {
                                        public void run() {
                                            // Rebinding first points the list view at the new
                                            // list, and the lookup then relies on the updated
                                            // vehicle keeping the same position.
                                            UpdateList();

                                            Vehicle theVehicle = MainActivity.theVehicles.get(pos);

                                            // changeVehicle also dismisses the updating dialog.
                                            changeVehicle(l, theVehicle);
                                        }
                                    });
                                }
                            }.start();
                        }
                    });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Declining still switches to the chosen vehicle as it is currently stored.
                    changeVehicle(l, newCurrentVehicle);
                }
            });
            builder.show();
        } else {
            changeVehicle(l, newCurrentVehicle);
        }

    }

    private void changeVehicle(ListView l, Vehicle theCurrentVehicle)
    {
        // A null vehicle changes nothing, but the dialog below is still dismissed.
        if (theCurrentVehicle != null) {
            MainActivity.theCurrentVehicle = theCurrentVehicle;
            // Saved as the JSON of the vehicle's info under current_vehicle in iQuadPrefs.
            String currentVehicleString = VehicleDataSource.toJSON(null, MainActivity.theCurrentVehicle.info).toString();
            SharedPreferences.Editor prefsEditor = getSharedPreferences("iQuadPrefs", Context.MODE_PRIVATE).edit();
            prefsEditor.putString("current_vehicle", currentVehicleString);
            // commit writes synchronously on the UI thread, before the main screen is told.
            prefsEditor.commit();

            //Sets Current Aid Settings to be empty
            SharedPreferences.Editor prefsEditorAidSettings = getSharedPreferences("iQuadCurrentAidSettings", Context.MODE_PRIVATE).edit();
            // Both stores are emptied, matching the warning that a new profile clears the chosen
            // sensors.
            prefsEditorAidSettings.clear();
            prefsEditorAidSettings.commit();

            //Sets Current Aid Enabled to be empty
            prefsEditorAidSettings = getSharedPreferences("iQuadCurrentAidEnabled", Context.MODE_PRIVATE).edit();
            prefsEditorAidSettings.clear();
            prefsEditorAidSettings.commit();

            // The redraw moves the checkmark, since getView compares each row against
            // MainActivity.theCurrentVehicle.
            ArrayAdapter adapter = (ArrayAdapter) l.getAdapter();
            adapter.notifyDataSetChanged();

            // Sent through MainActivity.mainHandler with arguments 0 and -1.
            MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_VEHICLE_CHANGE, 0, -1).sendToTarget();
        }

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }	

    /**
     * Builds one row per vehicle, showing its name, its version and a state icon.
     */
    private class VehicleSelectionAdapter extends ArrayAdapter<Vehicle>
    {
        Context context = null;
        ArrayList<Vehicle> vehicles = null;
         
        public VehicleSelectionAdapter(Context context, ArrayList<Vehicle> objects)
        {
            super(context, android.R.layout.simple_list_item_1, objects);
            vehicles = objects;
            this.context = context;
        }      
         
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {            
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a new row on every call instead of reusing convertView.
            View row = inflater.inflate(R.layout.selection_cell, null);
             
            TextView oneView = (TextView) row.findViewById(R.id.setting_name);
            TextView secondView = (TextView) row.findViewById(R.id.setting_value);
             
            oneView.setText(vehicles.get(position).name);
            oneView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

            // Shows the version as "Version " followed by the vehicle's version text, smaller than
            // the name.
            secondView.setText(String.format("Version %s", vehicles.get(position).version));
            secondView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            ImageView tick = (ImageView) row.findViewById(R.id.setting_state);
            tick.setImageResource(R.drawable.checkmark);

            // Rows are matched to the current vehicle by name, so MainActivity.theCurrentVehicle
            // must not be null. The current vehicle shows the checkmark, another vehicle with an
            // update shows the update icon, and the rest hide the icon while keeping its space.
            if (!vehicles.get(position).name.equals(MainActivity.theCurrentVehicle.name)) {
                if (vehicles.get(position).updateAvailable) {
                    tick.setImageResource(R.drawable.update_available);
                    tick.setVisibility(View.VISIBLE);
                } else {
                    tick.setVisibility(View.INVISIBLE);
                }
            } else {
                tick.setVisibility(View.VISIBLE);
            }

            return row;
        }  
    }
}
