/*
 * Runs the main dashboard screen. It fills shared static state (resources, the current vehicle,
 * flags taken from the package name and vehicle), builds a DashboardLayout, and drives a Bluetooth
 * link through BluetoothChatService. Connection states and requests from other code arrive as
 * messages on mHandler. When the link is ready, or the tuning profile changes, mHandler starts a
 * background TuningActivateTask subclass. initializeSettingsTask writes the settings, activates
 * the stored tuning profile, then starts a 250 ms timer whose TimerMethod copies cached sensor
 * values into the layout and posts redraws to the UI thread. A lost or failed link tears down the
 * Bluetooth objects, and a 30-second timer may retry the last saved device address.
 */
package com.brivavex.iQuad;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivavex.iQuad.AVFormatter.AVBooleanFormatter;
import com.brivavex.iQuad.AVFormatter.AVFormatterData;
import com.brivavex.iQuad.AVFormatter.AVPowerLevelFormatter;
import com.brivavex.iQuad.bluetooth.BluetoothChatService;
import com.brivavex.iQuad.bluetooth.DeviceListActivity;
import com.brivavex.iQuad.vehicle.QuadAttribute;
import com.brivavex.iQuad.vehicle.TuningProfile;
import com.brivavex.iQuad.vehicle.Vehicle;
import com.brivavex.iQuad.vehicle.VehicleDataSource;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Much of the state lives in public static fields, so it outlives any single instance and can be
 * read by other classes. onCreate and onResume overwrite several of these fields.
 */
public class MainActivity extends QuadActivity {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	/**
	 * Gates the debug logging; every Log call below that is prefixed with `if (D)` depends on it.
	 */
	private static final boolean D = true;

	/**
	 * Loaded in onCreate from VehicleDataSource. The handler, the background tasks and the timer
	 * thread read it afterwards.
	 */
	public static Vehicle theCurrentVehicle;
	public static Resources res;
	public static String versionName;
	/**
	 * viZion is true whenever the package name differs from this app's own. smarty is true only
	 * when viZion is set and the vehicle's smarty field equals "YES". smarty is recomputed on
	 * MESSAGE_VEHICLE_CHANGE.
	 */
	public static boolean viZion;
	public static boolean smarty;
	/**
	 * onStart opens the device picker only while this is true. shutdownBluetooth clears it and
	 * onCreate sets it again. It also picks the branch taken on STATE_FAILED.
	 */
	public static boolean tryBluetoothConnect = true;
	
	/**
	 * Values of msg.what dispatched by mHandler. For MESSAGE_STATE_CHANGE, arg1 carries a
	 * BluetoothChatService state. For the AID and power-level messages, arg1 carries the AID or
	 * the step.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_AID_CHANGE = 6;
	public static final int MESSAGE_TUNING_CHANGE = 7;
	public static final int MESSAGE_POWERLEVEL_CHANGE = 8;
	public static final int MESSAGE_CLEAR_MINMAX = 9;
	/**
	 * Has the same value as MESSAGE_CLEAR_MINMAX. mHandler therefore runs the min/max clear case
	 * for it, and that case expects msg.obj to be a DataLogAttributeAdapter.
	 */
	public static final int MESSAGE_CLEAR_DTC = 9;
	public static final int MESSAGE_VEHICLE_CHANGE = 10;
	public static final int MESSAGE_EXPORT_VALUES = 11;

	public static final int CURRENT_VEHICLE_CHANGED = 60;
	public static final int CURRENT_VEHICLE_TUNING_CHANGED = 61;
	public static final int CURRENT_VEHICLE_SETTINGS_CHANGED = 62;
	public static final int MAIN_MENU = 69;

	/**
	 * Bundle key under which a MESSAGE_TOAST message carries its text.
	 */
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	private static final String TAG = "iQuad";
	public static final String DEBUG_TAG = "iQuadDebug";
	
	/**
	 * Attribute ids the timer reads directly, each with a fallback formatter. POWER_LEVEL_AID is
	 * used when the vehicle has no power-level attribute. GALLON_TRIP_AID ends the settings loop
	 * in initSettings. TURBO_TIMER_AID, as a decimal string, is the key of the turbo flag in the
	 * CURRENT_AID_ENABLED preferences.
	 */
	public static final int POWER_LEVEL_AID = 9;
	public static final int MAX_POWER_LEVELS_AID = 15;
	public static final int SOOT_AID = 53;
	public static final int SOX_AID = 54;
	public static final int TORQUE_LOCK_AID = 39;
	public static final int CURRENT_GEAR_AID = 32;
	public static final int GALLON_TRIP_AID = 105;
	public static final int TURBO_TIMER_AID = 152;
	public static final int WARM_UP_MODE_AID = 154;
	public static final int DRIVE_TRAIN_INFO_AID = 226;

	/**
	 * APP_PREFS holds CURRENT_TUNING_PROFILE, the name of the active profile. TUNING_PROFILES_LIST
	 * maps profile names to settings strings. APP_PREFS_ALT holds the last device address.
	 * RECONNECT_TO_DEVICE is a boolean extra read from the main menu's result.
	 */
	public static final String APP_PREFS = "iQuadPrefs";
	public static final String APP_PREFS_ALT = "iQuadPrefsAlt";
	public static final String CURRENT_AID_SETTINGS = "iQuadCurrentAidSettings";
	public static final String CURRENT_AID_ENABLED = "iQuadCurrentAidEnabled";
	public static final String CURRENT_TUNING_PROFILE = "iQuadCurrentTuningProfile";
	public static final String STORED_VEHICLES = "iQuadStoredVehicles";
	public static final String TUNING_PROFILES_LIST = "iQuadTuningProfiles";
	public static final String RECONNECT_TO_DEVICE = "iQuadReconnect";

	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the chat services
	public static BluetoothChatService mChatService = null;
	// Handler that receives the Bluetooth messages
	public static Handler mainHandler;

	/**
	 * Replaced by every setupContentView call. The timer thread and the UI thread both reach it.
	 */
	DashboardLayout theLayout = null;
	
	public static ArrayList<Vehicle> theVehicles;
	/**
	 * Set by MESSAGE_VEHICLE_CHANGE. While it is set, TimerMethod skips its ticks. The MAIN_MENU
	 * result rebuilds the layout and clears it.
	 */
	public static boolean newVehicle = false;
	
	/**
	 * Filled in onCreate. setupContentView multiplies its density to turn dp sizes into pixels.
	 */
	public static DisplayMetrics screenMetrics;
	
	public static Typeface lcdFont;
	
	/**
	 * Starts true, so the first Timer_Tick applies the turbo flag. Each main-menu result sets it
	 * again so the next tick rereads that flag.
	 */
	public static boolean mainMenuJustClosed = true;
	
	/**
	 * Polling timer started by initSettings. It is cancelled on back, or by TimerMethod once the
	 * link is no longer connected.
	 */
	private Timer myTimer;
	/**
	 * Non-null exactly while auto reconnect is running, which is what isAutoReconnectRunning
	 * reports.
	 */
	private Timer myAutoReconnectTimer;

	/**
	 * Pairs of (banner image URL, destination URL). It is filled at the end of onCreate and is an
	 * empty list if the JSON fails to load.
	 */
	private List<Pair<String, String>> mAdImages;

	/**
	 * Returns the Resources captured in onCreate. The value is null until the first onCreate has
	 * run.
	 */
	public static Resources getOurResources() {
		return res;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        res = getResources();

        screenMetrics = new DisplayMetrics();
        // screenMetrics must be filled before setupContentView uses its density further down.
        getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);

        res.getString(R.string.app_name);
        
        // Chooses viZion and the label put in front of versionName from the package name. If the
        // lookup throws, both fields keep their earlier values.
        try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			
			if (!pInfo.packageName.equals("com.brivavex.iQuad")) {
				viZion = true;
				versionName = String.format("viZion %s", pInfo.versionName);
			} else {
				viZion = false;
				versionName = String.format("iQuad %s", pInfo.versionName);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        // The database is created before the vehicle is loaded. Failure becomes an Error, which
        // ends startup.
        DataBaseHelper myDbHelper = new DataBaseHelper(this);
        try {
            myDbHelper.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        // requestWindowFeature has to be called before setContentView, which setupContentView
        // calls below. This call therefore has to stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        VehicleDataSource dataSource = new VehicleDataSource();
        theCurrentVehicle = dataSource.getCurrentVehicle(this);
        // Reset first so that only a viZion build with a vehicle marked "YES" turns smarty on.
        smarty = false;
        if (theCurrentVehicle.smarty != null && viZion) {
            if (theCurrentVehicle.smarty.equals("YES")) {
                smarty = true;
            }
        }

        // Loaded into the static lcdFont so other code can reuse one Typeface.
        lcdFont = Typeface.createFromAsset(this.getAssets(), "LcdD.ttf");
        
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        setupContentView();

        // Set again because the static flag may still be false from an earlier shutdownBluetooth
        // in the same process; onStart would otherwise skip the picker.
        tryBluetoothConnect = true;
        
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // Only a toast is shown. With a null adapter, onStart, the reconnect timer and the
            // menu reconnect all skip Bluetooth.
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
        }
                
        // Opened with a content or file URI: hand it to the custom tuning screen
        Intent intent = getIntent();
        if (intent != null) {
        	String action = intent.getAction();
        	if (action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
        		String scheme = intent.getScheme();
        		if (scheme != null) {
        			// Only ACTION_VIEW intents with a content or file scheme are forwarded, and
        			// the URI goes along as data. This activity stays underneath.
        			if (scheme.equalsIgnoreCase("content") || scheme.equalsIgnoreCase("file")) {
        				Intent custom = new Intent(this, CustomTuningActivity.class);
        				custom.setData(intent.getData());
        				startActivity(custom);
        			}
        		}        		
        	}
        }

        mAdImages = loadAdImageUrls();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        if (D) Log.e(TAG, "++ ON START ++");

        // Opens the picker only when there is no chat service yet. Because mChatService is static,
        // a service that still exists skips the picker. The chosen device comes back to
        // onActivityResult as REQUEST_CONNECT_DEVICE.
        if (mBluetoothAdapter != null && tryBluetoothConnect) {
        	if (mChatService == null) {
	        	mChatService = new BluetoothChatService(this, mHandler);
	        	
	        	// Launch the DeviceListActivity to see devices and do scan
	        	Intent serverIntent = new Intent(this, DeviceListActivity.class);
	        	startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        	}
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if (D) Log.e(TAG, "+ ON RESUME +");

        // mainHandler is published only when the service is found in STATE_NONE. Until then it
        // stays null, and TuningActivateTask.onCancelled posts through it.
        if (mChatService != null) {
            // Only if the state is none, do we know that we haven't started already
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
              // Start the Bluetooth services
              mChatService.start();
              mainHandler = mHandler;
            }
        }
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if (D) Log.e(TAG, "- ON PAUSE -");
        
    }

    @Override
    public void onStop() {
        super.onStop();
        if (D) Log.e(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Stops the reconnect timer and the chat service, passing destroy as true to stop().
        shutdownBluetooth(true, true);

        if (D) Log.e(TAG, "--- ON DESTROY ---");
        
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        Window window = getWindow();

        window.setFormat(PixelFormat.RGBA_8888);

    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Bring up the menu
    	Intent mainMenu = new Intent(this, MainMenuActivity.class);
        // The menu key opens MainMenuActivity for a result instead of showing an options menu.
        startActivityForResult(mainMenu, MAIN_MENU);
        
        return true;
    	
    }
    
    /**
     * The running settings task. cleanupTask sets it to null when the task finishes or is
     * cancelled. shutdownBluetooth and STATE_READY cancel it.
     */
    initializeSettingsTask initTask = null;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (D) Log.e(DEBUG_TAG, "EXIT!");

	    	// Cancels polling, then spins while inTimer is true, so a TimerMethod already in
	    	// progress ends before the timer is dropped and the activity finishes.
	    	if (myTimer != null) {
		    	myTimer.cancel();
		    	myTimer.purge();
		    	while (inTimer) {
		    	}
		    	myTimer = null;
	    	}
	    	if (theLayout != null) {
	    		theLayout.turnAlertOff();
	    	}
	    	
	    	finish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onLowMemory() {
    	// Drops the min/max values held by the layout.
    	if (theLayout != null) {
    		theLayout.clearMinMax();
    	}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (D) Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
        // After a device is chosen, the service is recreated if it was shut down meanwhile, then
        // connects to the MAC address. On cancel, shutdownBluetooth(false) also clears
        // tryBluetoothConnect, so onStart will not reopen the picker.
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras()
                                     .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                if (D) Log.e("MAC", address);
                // Get the BluetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                // Attempt to connect to the device
                if (device != null) {
                	if (mChatService == null) {
                		mChatService = new BluetoothChatService(this, mHandler);
                	}
                	mChatService.connect(device);
                }
            } else {
            	shutdownBluetooth(false);
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode != Activity.RESULT_OK) {
                // User did not enable Bluetooth or an error occured
                if (D) Log.d(TAG, "BT not enabled");
                Toast.makeText(this, "Bluetooth Not Enabled", Toast.LENGTH_SHORT).show();
                finish();
            }
            break;
        case MAIN_MENU:
        	if (D) Log.d(DEBUG_TAG, "Main Menu result");
        	// Makes the next Timer_Tick reread the turbo flag, which the menu may have changed.
        	mainMenuJustClosed = true;
        	if (data != null && data.getBooleanExtra(RECONNECT_TO_DEVICE, false)) {
        		// Tears Bluetooth down only if a reconnect timer was running. If a live service
        		// exists without that timer, mChatService stays non-null and no picker opens.
        		shutdownAutoReconnect(true);
        		
            	if (mBluetoothAdapter != null) {
	            	if (mChatService == null) {
	            		mChatService = new BluetoothChatService(this, mHandler);
	            		// Launch the DeviceListActivity to see devices and do scan
	                	Intent serverIntent = new Intent(this, DeviceListActivity.class);
	                	startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	            	}
            	}
        	}
        	// A vehicle change from the menu rebuilds the dashboard. Clearing the flag lets
        	// TimerMethod resume its ticks.
        	if (newVehicle) {
        		// We have a new vehicle
        		setupContentView();
        		newVehicle = false;
        	}
        	break;
        }
    }

    private void clearLastBluetoothDeviceAddress() {
    	// Removes the saved address so startAutoReconnect has nothing to retry. While a reconnect
    	// timer runs, the address is kept.
    	if (!isAutoReconnectRunning()) {
			SharedPreferences settings = getSharedPreferences(APP_PREFS_ALT, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove(DeviceListActivity.LAST_DEVICE_ADDRESS);
			editor.apply();
    	}
    }
    
    /**
     * Keeps the reconnect timer running; this is the form used on lost or failed links.
     */
    private void shutdownBluetooth(boolean stopReconnect) {
    	shutdownBluetooth(stopReconnect, false);
    }
    
    /**
     * The order is: stop the reconnect timer if asked (with false, so it doesn't call back in
     * here), cancel both tasks, stop and drop the service, then clear tryBluetoothConnect. With
     * mChatService null, onStart, the menu and the reconnect timer will create a new service.
     */
    private void shutdownBluetooth(boolean stopReconnect, boolean destroy) {
    	
    	if (stopReconnect) {
    		shutdownAutoReconnect(false);
    	}
    	    	
    	if (actTask != null) {
    		actTask.cancel(true);
    	}
    	if (initTask != null) {
    		initTask.cancel(true);
    	}
    	
    	// Stop the Bluetooth chat services
        if (mChatService != null) {
            mChatService.stop(destroy);
            mChatService = null;
        }
        
        tryBluetoothConnect = false;
    }
    
    /**
     * The timer is cancelled and set to null before shutdownBluetooth runs, so
     * isAutoReconnectRunning already reports false. Bluetooth is shut down only when a timer
     * existed.
     */
    private void shutdownAutoReconnect(boolean doShutdownBluetooth) {
    	if (myAutoReconnectTimer != null) {
    		myAutoReconnectTimer.cancel();
    		myAutoReconnectTimer.purge();
    		myAutoReconnectTimer = null;
    		if (doShutdownBluetooth) shutdownBluetooth(false);
    	}
    }
    
    private boolean isAutoReconnectRunning() {
    	return myAutoReconnectTimer != null;
    }
    
	/**
	 * Starts at most one timer, and only when a device address is saved. The address is read once,
	 * here. The first run is after 30 s and then every 30 s; each run acts only while the activity
	 * is visible and no service exists. Once a connect creates mChatService, later runs do nothing
	 * until shutdownBluetooth sets it to null again. STATE_CONNECTED cancels the timer.
	 */
	private void startAutoReconnect() {
		if (myAutoReconnectTimer == null) {
			SharedPreferences settings = getSharedPreferences(APP_PREFS_ALT, 0);
	        final String lastDeviceAddress = settings.getString(DeviceListActivity.LAST_DEVICE_ADDRESS, null);
	        if (!TextUtils.isEmpty(lastDeviceAddress)) {
				myAutoReconnectTimer = new Timer();
				myAutoReconnectTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
	                	if (mBluetoothAdapter != null && QuadActivity.isActivityVisible()) {
					    	if (mChatService == null) {
					    		mChatService = new BluetoothChatService(MainActivity.this, mHandler);
					    		// Connect to the last connected address
					    		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(lastDeviceAddress);
					            // Attempt to connect to the device
					            if (device != null) {
					            	mChatService.connect(device);
					            }
					    	}
					    }
					}
				}, 30000, 30000);
	        }
		}
	}
	
	// The Handler that gets information back from the BluetoothChatService
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread whose Looper this Handler was created with. Both the chat service
			// and the tasks post here.
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				if (D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case BluetoothChatService.STATE_CONNECTED:
					Log.e(TAG, "STATE_CONNECTED");
					// The link is up, so retries stop and the service stays.
					shutdownAutoReconnect(false);
					break;
				case BluetoothChatService.STATE_LOST:
					Log.e(TAG, "STATE_LOST");
					// The link is torn down but any timer is kept. startAutoReconnect does nothing
					// if a timer already exists.
					shutdownBluetooth(false);
					startAutoReconnect();
					break;
				case BluetoothChatService.STATE_FAILED:
					Log.e(TAG, "STATE_FAILED");
					// shutdownBluetooth clears tryBluetoothConnect, so a failed retry during auto
					// reconnect takes the else branch. The timer keeps running there, and the
					// address survives because clearLastBluetoothDeviceAddress skips while the
					// timer exists.
					if (tryBluetoothConnect) {
						shutdownBluetooth(false);
						startAutoReconnect();
					} else {
						shutdownBluetooth(false);
						clearLastBluetoothDeviceAddress();
					}
					break;
				case BluetoothChatService.STATE_NONE:
					Log.e(TAG, "STATE_NONE");
					// For a task that was already cancelled, runs its onCancelled here, which
					// closes its dialogs and sets its field to null.
					if (actTask != null) {
						if (actTask.isCancelled()) {
							actTask.onCancelled();
						}
					}
					if (initTask != null) {
						if (initTask.isCancelled()) {
							initTask.onCancelled();
						}
					}
					break;
				case BluetoothChatService.STATE_READY:
					// Link is ready: push the settings to the device
					if (initTask != null) {
						// Only one settings task runs at a time; any earlier one is cancelled
						// first.
						initTask.cancel(true);
					}
					initTask = new initializeSettingsTask();
					initTask.execute();
					break;
				}
				break;
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_CLEAR_MINMAX: {
				// msg.obj must be a DataLogAttributeAdapter, because it is cast without a check.
				theLayout.clearMinMax();
				DataLogActivity.DataLogAttributeAdapter quadAdapter = (DataLogActivity.DataLogAttributeAdapter)msg.obj;
				quadAdapter.notifyDataSetChanged();
				break;
			}
			case MESSAGE_AID_CHANGE:
				if (mChatService != null) {
					if (mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
						// The AID to write comes in arg1. If the link is not connected, the
						// request is dropped.
						mChatService.writeSettingAIDtoDevice(msg.arg1);
					}
				}
				break;
			case MESSAGE_TUNING_CHANGE:
				if (mChatService != null) {
					if (mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
						// Replaces any running activation. TuningActivateTask.onCancelled also
						// posts this message after a reset to default.
						if (actTask != null) {
							actTask.cancel(true);
						}
						actTask = new activateTuningProfileTask();
						actTask.execute();
					}
				}
				break;
			case MESSAGE_POWERLEVEL_CHANGE:
				if (mChatService != null) {
					if (mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
						int value = msg.arg1;
						// smarty scales the step by 5, so an arg1 of 1 changes the raw byte by 5.
						if (smarty) {
							value *= 5;
						}
						changePowerLevel(value);
					}
				}
				break;
			case MESSAGE_VEHICLE_CHANGE:
				// Only marks the change and recomputes smarty. The layout is rebuilt when the main
				// menu returns.
				newVehicle = true;
				smarty = false;
		        if (theCurrentVehicle.smarty != null && viZion) {
		            if (theCurrentVehicle.smarty.equals("YES")) {
		                smarty = true;
		            }
		        }
				break;
			case MESSAGE_EXPORT_VALUES:
				theLayout.exportValues();
				break;
			}
		}
	};

	/**
	 * Base for the two background jobs. onPreExecute, on the UI thread, shows a full-screen dialog
	 * with a random banner and an optional reset button. doInBackground runs runTask on a worker
	 * thread. Progress goes through setProgress to onProgressUpdate. Both onPostExecute and
	 * onCancelled dismiss the dialog and call cleanupTask, which sets the owner's field to null.
	 */
	private abstract class TuningActivateTask extends AsyncTask<Void ,Integer ,Void> {

		private ProgressDialog cancelDialog;
		private Dialog progressDialog;
		private ProgressBar progressBar;
		private TextView progressText;
		private ImageView bannerImage;
		private Button resetButton;

		/**
		 * Set by the reset button. It makes onCancelled drop the stored profile and ask for a
		 * fresh activation.
		 */
		private boolean resetToDefaultRequested = false;

		@Override
		protected void onPreExecute() {
			progressDialog = new Dialog(MainActivity.this);
			progressDialog.setContentView(R.layout.custom_progress_dialog);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);

			// Copies the dialog's window attributes and widens them to MATCH_PARENT, so the dialog
			// covers the screen.
			WindowManager.LayoutParams progressDialogParams = new WindowManager.LayoutParams();
			progressDialogParams.copyFrom(progressDialog.getWindow().getAttributes());
			progressDialogParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			progressDialogParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			progressDialog.getWindow().setAttributes(progressDialogParams);

			cancelDialog = new ProgressDialog(MainActivity.this);
			cancelDialog.setCancelable(false);
			cancelDialog.setCanceledOnTouchOutside(false);

			cancelDialog.setTitle(getDialogTitle());
			cancelDialog.setMessage("Cancelling...");

			progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
			progressText = (TextView) progressDialog.findViewById(R.id.progressText);
			TextView dialogTitle = (TextView) progressDialog.findViewById(R.id.dialogTitle);
			bannerImage = (ImageView) progressDialog.findViewById(R.id.bannerImage);
			resetButton = (Button) progressDialog.findViewById(R.id.resetButton);

			// Picks an index from 0 to size minus 1; with three ads, 0, 1 or 2. Picasso loads the
			// image asynchronously. Tapping the banner opens WebviewActivity with the destination
			// as the "URL" extra.
			if (!mAdImages.isEmpty()) {
				Random rand = new Random();
				int randomNum = rand.nextInt((mAdImages.size()));
				Pair<String, String> adImage = mAdImages.get(randomNum);

				final String bannerImageUrl = adImage.first;
				final String bannerDestinationUrl = adImage.second;

				if (!bannerImageUrl.isEmpty()) {
					Picasso.get()
							.load(bannerImageUrl)
							.into(bannerImage);

					bannerImage.setOnClickListener(v -> {
						Intent intent = new Intent(MainActivity.this, WebviewActivity.class);
						intent.putExtra("URL", bannerDestinationUrl);
						startActivity(intent);
					});
				}
			}

			dialogTitle.setText(getDialogTitle());
			progressText.setText(getDialogSubtitle());

			final SharedPreferences appPrefs = getSharedPreferences(APP_PREFS, 0);
			String currentTuningProfile = appPrefs.getString(CURRENT_TUNING_PROFILE, null);
			// The reset button appears only while a profile is stored. cancel(false) does not
			// interrupt; runTask stops at its next isCancelled check. "Cancelling..." shows until
			// onCancelled runs.
			if(currentTuningProfile != null) {
				resetButton.setOnClickListener(v -> {
					cancelDialog.show();
					resetToDefaultRequested = true;
					cancel(false);
				});
			} else {
				resetButton.setVisibility(View.GONE);
			}

			progressDialog.show();
		}

		/**
		 * Safe to call from runTask. The pair goes through publishProgress as (max, value) and is
		 * applied on the UI thread.
		 */
		public void setProgress(Integer max, Integer value) {
			Log.d("TuningActivateTask", "Setting Progress: " + value + "/" + max);
			publishProgress(max, value);
		}

		/**
		 * Sets the ProgressBar maximum directly, without publishProgress. activateTuningProfile
		 * calls it with the number of tuning items.
		 */
		public void setMax(Integer max) {
			progressBar.setMax(max);
		}

		@Override
		protected Void doInBackground(Void... args) {
			runTask();
			return null;
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
			cancelDialog.dismiss();
			cleanupTask();

			if(resetToDefaultRequested) {
				final SharedPreferences appPrefs = getSharedPreferences(APP_PREFS, 0);
				SharedPreferences.Editor currentVehicleEditor = appPrefs.edit();
				currentVehicleEditor.remove(CURRENT_TUNING_PROFILE);
				currentVehicleEditor.commit();
				mainHandler.obtainMessage(MESSAGE_TUNING_CHANGE, 0, -1).sendToTarget();
			}
		}

		@Override
		protected void onPostExecute(Void result ){
			progressDialog.dismiss();
			cleanupTask();
		}

		@Override
		protected void onProgressUpdate(Integer... values ){
			Log.d("TuningActivateTask", "Updating Progress: " + values[1] + "/" + values[0]);
			Integer max = values[0];
			Integer progress = values[1];
			Integer difference = max - progress;
			if (difference > 0) {
				String plurality = (difference == 1) ? "variable" : "variables";
				String outputText = String.format("%d tuning " + plurality + " failed to update", difference);
				progressText.setText(outputText);
			}
			progressBar.setProgress(progress);
		}

		protected abstract String getDialogTitle();
		protected abstract String getDialogSubtitle();
		protected abstract void runTask();
		protected abstract void cleanupTask();
	}

	/**
	 * Runs on STATE_READY. initSettings reuses this task for the profile activation, so one dialog
	 * covers both stages.
	 */
	private class initializeSettingsTask extends TuningActivateTask {
		@Override
		protected void runTask() {
			initSettings(this);
		}
		@Override
		protected void cleanupTask() {
			initTask = null;
		}
		@Override
		protected String getDialogTitle() {
			return "Settings";
		}
		@Override
		protected String getDialogSubtitle() {
			return "Initializing settings";
		}
	}

	activateTuningProfileTask actTask = null;
	/**
	 * Started by MESSAGE_TUNING_CHANGE while connected, and tracked in actTask.
	 */
	private class activateTuningProfileTask extends TuningActivateTask {
		@Override
		protected void runTask() {
			activateTuningProfile(this);
		}
		@Override
		protected void cleanupTask() {
			actTask = null;
		}
		@Override
		protected String getDialogTitle() {
			return "Tuning Profile";
		}
		@Override
		protected String getDialogSubtitle() {
			return "Activating tuning profile";
		}
	}

	/**
	 * Adds the signed step to the cached first byte, read as 0 to 255, and clamps it. Example: 250
	 * + 10 gives 260, which is stored as 255. The same buffer's first byte is then replaced by the
	 * AID id and sent as a one-byte message. A negative step on a zero byte does nothing.
	 */
	private void changePowerLevel(int value) {
		int aidToChange = POWER_LEVEL_AID;
		QuadAttribute powerLevel = theCurrentVehicle.getPowerLevel();
		if (powerLevel != null) {
			aidToChange = powerLevel.aid;
		}
		byte[] b = mChatService.getAID(aidToChange);
		if (b[0] != 0 || value >= 0) {
			value = (b[0] & 0xff) + value;
			if (value > 255) {
				value = 255;
			}
			if (value < 0) {
				value = 0;
			}
			b[0] = (byte) (value & 0xff);
			mChatService.setAID(aidToChange, b);

			// Send the changed AID to the device
			b[0] = (byte) (aidToChange & 0xFF);
			mChatService.btsSend(b, 1);
		}
	}

	/**
	 * Runs on the worker thread and makes up to 5 requests for AID 15. The first decoded value
	 * that is not zero is posted to the layout on the UI thread and ends the loop. A failed
	 * request, a missing tuning attribute, or a zero value each use up one try.
	 */
	private void updateMaxPowerLevel() {
		byte[] aidBuffer = new byte[4];

		for (int i = 5; i > 0; i--) {
			aidBuffer[0] = (byte) (MAX_POWER_LEVELS_AID & 0xFF);
			if (mChatService.btsRequestAID(aidBuffer, 1)) {
				QuadAttribute maxLevels = theCurrentVehicle.getTuning(MAX_POWER_LEVELS_AID);
				if (maxLevels != null) {
					aidBuffer = mChatService.getAID(MAX_POWER_LEVELS_AID);
					final AVFormatterData avData = maxLevels.formatter.dataFromAV(aidBuffer);
					if (avData.fValue != 0) {
						runOnUiThread(new Runnable() {
							public void run() {
								theLayout.updateAID(MAX_POWER_LEVELS_AID, avData);
							}
						});
						return;
					}
				}
			}
		}
	}

	/**
	 * With a stored profile, each tuning item whose AID is a key in the profile's settingsMap is
	 * formatted, cached, sent with acknowledgement and read back. Without a profile, a single
	 * default write is sent. Either way, updateMaxPowerLevel follows unless the task was
	 * cancelled.
	 */
	private void activateTuningProfile(TuningActivateTask task) {

		Integer triesSuccessful = 0;
		SharedPreferences appPrefs = getSharedPreferences(APP_PREFS, 0);
		SharedPreferences tunDB = getSharedPreferences(TUNING_PROFILES_LIST, 0);
		byte[] b = new byte[4];

		String currentTuningProfile = appPrefs.getString(CURRENT_TUNING_PROFILE, null);
		if (currentTuningProfile != null) {
			// A name with no stored settings yields an empty string, which is handed to
			// TuningProfile.
			String settingsString = tunDB.getString(currentTuningProfile, "");
			TuningProfile newProfile = new TuningProfile(settingsString);

			ArrayList<QuadAttribute> theSettings = theCurrentVehicle.getTuningItems();
			// The maximum counts every tuning item, including ones the profile leaves out, so the
			// bar can stop short of full.
			task.setMax(theSettings.size());
			Integer tries = 0;
			for (int i = 0; i < theSettings.size(); i++) {
				QuadAttribute q = theSettings.get(i);

				if (newProfile.settingsMap != null && newProfile.settingsMap.containsKey(q.aid.toString())) {
					AVFormatterData avData = new AVFormatterData();
					avData.value = (String) newProfile.settingsMap.get(q.aid.toString());
					b = q.formatter.allocAVFromFormatterData(avData);

					// make sure we don't waste our time
					if (task.isCancelled()) break;
					if (mChatService == null || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) break;

					if (b != null) {
						boolean didSetValue = mChatService.setAID(q.aid, b);

						// The first byte of the formatted buffer is replaced by the AID's low 8
						// bits before the send and request calls.
						b[0] = (byte) (q.aid & 0xFF);
						// Each call sits left of its &&, so it runs even after an earlier step
						// failed. Only the flags pass the failure along, and an item counts as
						// successful only when set, send and read-back all succeeded.
						boolean didSendValue = mChatService.btsSendWithAck(b, 1) && didSetValue;
						boolean didReadValue = mChatService.btsRequestAID(b, 1) && didSendValue;
						if (didReadValue) {
							triesSuccessful++;
						}
						tries++;

						task.setProgress(tries, triesSuccessful);
					}
				}
				if (task.isCancelled()) break;
			}
		} else {
			// make sure we don't waste our time
			if (task.isCancelled()) return;
			if (mChatService != null && mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {

				// With no profile, 0x55 is cached for AID 24, and then that AID's id (0x18) is
				// sent as one byte.
				b[0] = 0x55;
				mChatService.setAID(24, b);

				b[0] = 0x18;
				mChatService.btsSend(b, 1);
			}
		}

		if (!task.isCancelled()) {
			updateMaxPowerLevel();
		}
	}

	/**
	 * Reads the raw resource whole, sized by available(), and expects
	 * {"ads":[{"bannerImageUrl","destinationUrl"}]}. Any exception is logged and the pairs
	 * collected so far are returned.
	 */
	private List<Pair<String,String>> loadAdImageUrls() {
		List<Pair<String, String>> imageUrls = new ArrayList<>();
		try {
			InputStream inputStream = getResources().openRawResource(R.raw.iquadad);

			int size = inputStream.available();
			byte[] buffer = new byte[size];

			inputStream.read(buffer);
			inputStream.close();

			String json = new String(buffer, "UTF-8");
			JSONObject obj = new JSONObject(json);

			Log.d("JSONDebug", "JSON content: " + json);

			JSONArray adsArray = obj.getJSONArray("ads");
			for (int i = 0; i < adsArray.length(); i++) {
				JSONObject ad = adsArray.getJSONObject(i);
				String imageUrl = ad.getString("bannerImageUrl");
				String destinationUrl = ad.getString("destinationUrl");

				imageUrls.add(new Pair(imageUrl, destinationUrl));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("AdLoading", "Error loading ads JSON", e);
		}
		return imageUrls;
	}
	
	private void initSettings(TuningActivateTask task) {
		try {
			// Waits 3 s on the worker thread before the first write.
			Thread.sleep(3000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mChatService != null && mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
			byte b[] = new byte[16];
			ArrayList<QuadAttribute> theSettings = theCurrentVehicle.getSettings();
			int i = 0;
			// Writes the settings in list order. It stops at the first GALLON_TRIP_AID item, which
			// is not written, along with everything after it. A cancel or disconnect also stops
			// it.
			for (QuadAttribute q : theSettings) {
				task.setProgress(i + 1, theSettings.size());
				// make sure we don't waste our time
				if (task.isCancelled()) break;
				if (mChatService == null || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) break;
				if (q.aid != GALLON_TRIP_AID) {
					mChatService.writeSettingAIDtoDevice(q.aid);
				} else {
					break;
				}
				i++;
			}
			// The profile activation shares this task, so cancelling it stops both stages and
			// prevents the timer from starting.
			if (!task.isCancelled()) {
				activateTuningProfile(task);
			}
			if (!task.isCancelled() && mChatService != null && mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				b[0] = CURRENT_GEAR_AID;
				mChatService.btsRequestAID(b, 1);
			}
			// The first poll comes after 250 ms and then every 250 ms on the Timer's thread.
			if (!task.isCancelled()) {
				myTimer = new Timer();
				myTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						TimerMethod();
					}
				}, 250, 250);
			}
		}
	}
	
	/**
	 * Any alert on the old layout is turned off before the layout is replaced. The menu button is
	 * 25 dp square with an 18 dp margin; at density 2.0 that is 50 px with 36 px margins. It opens
	 * MainMenuActivity with request code MAIN_MENU.
	 */
	private void setupContentView() {
		if (theLayout != null) {
    		theLayout.turnAlertOff();
    	}

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		theLayout = new DashboardLayout(this, theCurrentVehicle);
		theLayout.setBackgroundResource(R.drawable.bg_base);
		setContentView(theLayout, layoutParams);
		
		FrameLayout.LayoutParams layoutParamsCT = new FrameLayout.LayoutParams((int)(25 * screenMetrics.density), (int)(25 * screenMetrics.density));
		layoutParamsCT.setMargins((int)(18 * screenMetrics.density), (int)(18 * screenMetrics.density), 0, 0);
		Button gearBtn = new Button(this);
		gearBtn.setBackgroundResource(R.drawable.btn_gear);
		gearBtn.setText("Menu");
		gearBtn.setTextSize(8);
		gearBtn.setPadding(0, 0, 0, 0);
		theLayout.addView(gearBtn, layoutParamsCT);
		gearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainMenu = new Intent(MainActivity.this, MainMenuActivity.class);
	        	startActivityForResult(mainMenu, MAIN_MENU);
			}
		});
	}
	
	/**
	 * Posted to the UI thread whenever a poll finds no connected service.
	 */
	private Runnable Zero_Gauges = new Runnable() {
		public void run() {
			theLayout.zeroAllGauges();
			theLayout.updateDisplay();
		}
	};
	
	/**
	 * Volatile because TimerMethod writes it on the timer thread and onKeyDown reads it on the UI
	 * thread.
	 */
	private volatile boolean inTimer = false;
	
	/**
	 * Redraws on the UI thread. Once after each menu close, it applies the turbo flag, stored
	 * under key "152" as the string "true" or "false".
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			theLayout.updateDisplay();
			if (mainMenuJustClosed) {
				mainMenuJustClosed = false;
				SharedPreferences appPrefs = getSharedPreferences(CURRENT_AID_ENABLED, 0);
				if(appPrefs.getString(Integer.toString(TURBO_TIMER_AID), "false").equals("true")) {
					theLayout.turboOn();
				} else {
					theLayout.turboOff();
				}	
			}
		}
	};
	
	// Polls the sensor values every timer tick and updates the dashboard
	private void TimerMethod() {
		// Returns before setting inTimer, so a vehicle change never leaves the flag set.
		if (newVehicle) {
			return;
		}
		inTimer= true;
		int thisAID;
		ArrayList<QuadAttribute> list = theCurrentVehicle.getSensors(this);
		ArrayList<Integer> activeWarnings = new ArrayList<Integer>();
		
		// Counts down once per tick. At 250 ms, a value of 8 lasts about 2 s.
		if (theLayout.minmaxDelay > 0) {
			theLayout.minmaxDelay--;
		}

		// i counts every sensor in the list, so the warning entries are positions in that list.
		int i = 0;
		for (QuadAttribute q : list) {

			thisAID = q.aid;

			if (mChatService != null) {
				if (mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
					byte[] b;
					b = mChatService.getAID(thisAID);
					if (b != null) {
						AVFormatterData avData = q.formatter.dataFromAV(b);
						if (avData != null) {
							theLayout.updateAID(thisAID, avData);
							if (theLayout.checkWarning(avData.fValue, q)) {
								activeWarnings.add(i);
							}
						}
					}
				} else {
					// Without a connection, the gauges are zeroed and the timer cancelled. The
					// loop still runs to the end and posts Zero_Gauges for each remaining sensor.
					// Cancelling from inside the task lets this run finish.
					runOnUiThread(Zero_Gauges);
					if (myTimer != null) {
						myTimer.cancel();
						myTimer = null;
					}
				}
			} else {
				runOnUiThread(Zero_Gauges);
				if (myTimer != null) {
					myTimer.cancel();
					myTimer = null;
				}
			}
			i++;
		}
		
		// Warnings show only while the activity is visible; otherwise any alert is turned off.
		if (isActivityVisible()) {
			if (activeWarnings.size() > 0) {
				theLayout.turnWarningOn(activeWarnings);
			} else {
				theLayout.turnWarningOff();
			}
		} else {
			theLayout.turnAlertOff();
		}

		if (mChatService != null) {
			if (mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				byte[] b;
				// AID 39 - Torque Lock
				b = mChatService.getAID(TORQUE_LOCK_AID);
				if (b != null) {
					QuadAttribute torqueLock = theCurrentVehicle.getTorqueLock();
					// If the vehicle has no such attribute, a default formatter decodes the cached
					// bytes. The same pattern follows for the other fixed AIDs.
					AVFormatterData avData = (torqueLock != null ? torqueLock.formatter : new AVBooleanFormatter()).dataFromAV(b);
					if (avData != null) {
						theLayout.updateAID(TORQUE_LOCK_AID, avData);
					}
				}
				
				// AID 53
				b = mChatService.getAID(SOOT_AID);
				if (b != null) {
					QuadAttribute sootReg = theCurrentVehicle.getSootReg();
					AVFormatterData avData = (sootReg != null ? sootReg.formatter : new AVBooleanFormatter()).dataFromAV(b);
					if (avData != null) {
						theLayout.updateAID(SOOT_AID, avData);
					}
				}
				
				// AID 54
				b = mChatService.getAID(SOX_AID);
				if (b != null) {
					QuadAttribute soxReg = theCurrentVehicle.getSoxReg();
					AVFormatterData avData = (soxReg != null ? soxReg.formatter : new AVBooleanFormatter()).dataFromAV(b);
					if (avData != null) {
						theLayout.updateAID(SOX_AID, avData);
					}
				}
				
				// Power Level
				b = mChatService.getAID(POWER_LEVEL_AID);
				if (b != null) {
					QuadAttribute powerLevel = theCurrentVehicle.getPowerLevel();
					AVFormatterData avData = (powerLevel != null ? powerLevel.formatter : new AVPowerLevelFormatter()).dataFromAV(b);
					if (avData != null) {
						theLayout.updateAID(POWER_LEVEL_AID, avData);
					}
				}
				
				// Current Gear
				b = mChatService.getAID(CURRENT_GEAR_AID);
				if (b != null) {
					QuadAttribute currentGear = theCurrentVehicle.getCurrentGear();
					AVFormatterData avData = (currentGear != null ? currentGear.formatter : new AVBooleanFormatter()).dataFromAV(b);
					if (avData != null) {
						theLayout.updateAID(CURRENT_GEAR_AID, avData);
					}
				}
								
			} else {
				runOnUiThread(Zero_Gauges);
				if (myTimer != null) {
					myTimer.cancel();
					myTimer = null;
				}
			}
		} else {
			runOnUiThread(Zero_Gauges);
			if (myTimer != null) {
				myTimer.cancel();
				myTimer = null;
			}
		}
		// Posted last, after all values are in the layout. The redraw runs even on a tick that
		// cancelled the timer.
		runOnUiThread(Timer_Tick);
		inTimer= false;
	}

}
