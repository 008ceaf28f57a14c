/*
 * Builds and runs the gauge cluster. The constructor adds five GaugeViews (looked up by ids 90 to
 * 94), power level minus and plus buttons with their backgrounds, indicator images and four close
 * buttons, all centered by shared layout params; onLayout then moves each child by offsets scaled
 * from the screen height. Each gauge's assigned AID is kept in the iQuadPrefs preferences under
 * its id as a string: the constructor reads it, dragIconStop writes it, and closeGauge removes it
 * for the four outer gauges. Live values arrive through setCurrentValue, and updateDisplay redraws
 * the gauges and switches indicators from DashboardLayout state. drawerOpened and drawerClosed
 * show and hide the close buttons around a drag that dragIconMotion highlights and dragIconStop
 * commits.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivavex.iQuad.AVFormatter.AVFormatter;
import com.brivavex.iQuad.AVFormatter.AVFormatterData;

// ---------------------------------------------------------------------------------------------------------------------------------

public class GaugeLayout extends QuadzillaLayout {

	/**
	 * View ids of the four close buttons; closeGauge maps them in this order to gauges 91, 92, 93
	 * and 94, and onLayout places each one beside its gauge.
	 */
	public final int GAUGE_CLOSE_LEFT		 = 70;
	public final int GAUGE_CLOSE_TOP_LEFT	 = 71;
	public final int GAUGE_CLOSE_RIGHT		 = 72;
	public final int GAUGE_CLOSE_TOP_RIGHT   = 73;
    /**
     * Kept for the close-button Toast and for the preference reads and writes done after
     * construction.
     */
    private Context 	ourContext				 = null;
	private boolean		warningOn				 = false;
	/**
	 * Pixels per dp, cached from MainActivity.screenMetrics and used by dipsToPx and by onLayout
	 * to express the screen height in dp.
	 */
	private float 		screenDensity;
	
	/**
	 * View ids of the indicator images, also used as case labels in onLayout to place them.
	 */
	public static final int TORQUE_LOCK_INDICATOR = 80;
	public static final int SOOT_INDICATOR        = 81;
	public static final int SOX_INDICATOR         = 82;
	public static final int TURBO_INDICATOR       = 83;
	public static final int WARNING_INDICATOR     = 84;
	
	// ---------------------------------------------------------------------------------------------------------------------------------
	
	public GaugeLayout(Context context) {
		super(context);
		
		screenDensity = MainActivity.screenMetrics.density;
		
		ourContext = context;
		// One params object is shared by every child; its Gravity.CENTER makes super.onLayout
		// center each child, and onLayout then offsets each from that centered spot.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		ImageView downBackground = new ImageView(context);
		downBackground.setBackgroundColor(Color.TRANSPARENT);
		// Ids come from PowerLevelButton so that onLayout can find and place the backgrounds.
		downBackground.setId(PowerLevelButton.POWER_LEVEL_MINUS_BUTTON_BKG);
		downBackground.setImageResource(R.drawable.pwr_down_bkg);
		downBackground.setLayoutParams(params);

		ImageView upBackground = new ImageView(context);
		upBackground.setBackgroundColor(Color.TRANSPARENT);
		upBackground.setId(PowerLevelButton.POWER_LEVEL_PLUS_BUTTON_BKG);
		upBackground.setImageResource(R.drawable.pwr_up_bkg);
		upBackground.setLayoutParams(params);
		
		PowerLevelButton powerDown = new PowerLevelButton(context);
		powerDown.setPadding(125, 50, 125, 50);
		powerDown.setBackgroundColor(Color.TRANSPARENT);
		powerDown.setImageResource(R.drawable.bmp_power_btn_minus);
		powerDown.setLayoutParams(params);
		powerDown.setId(PowerLevelButton.POWER_LEVEL_MINUS_BUTTON);
		// Minus sends arg1 -1 and plus sends 1 on the same message; the handler in MainActivity
		// makes the actual change.
		powerDown.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Power level change request, arg1 gives the direction
				MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_POWERLEVEL_CHANGE, -1, -1).sendToTarget();
			}
		});
		// The power buttons are skipped only when viZion is set without smarty; each background is
		// added before its button, so the button, added later, draws on top of it.
		if (MainActivity.viZion) {
			if (MainActivity.smarty) {
				addView(downBackground);
				addView(powerDown);
			}
		}
		else {
			addView(downBackground);
			addView(powerDown);
		}
		
		PowerLevelButton powerUp = new PowerLevelButton(context);
		powerUp.setPadding(125, 50, 125, 50);
		powerUp.setBackgroundColor(Color.TRANSPARENT);
		powerUp.setImageResource(R.drawable.bmp_power_btn_plus);
		powerUp.setLayoutParams(params);
		powerUp.setId(PowerLevelButton.POWER_LEVEL_PLUS_BUTTON);
		powerUp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_POWERLEVEL_CHANGE, 1, -1).sendToTarget();
			}
		});
		if (MainActivity.viZion) {
			if (MainActivity.smarty) {
				addView(upBackground);
				addView(powerUp);
			}
		}
		else {
			addView(upBackground);
			addView(powerUp);
		}
		
		// Any vehicle name containing v2 in any case, e.g. "Truck V2", gives gauges 91 to 94
		// non-empty default AIDs; otherwise they default to -1, the value closeGauge uses for an
		// empty gauge.
		boolean defaultToV2Gauges = false;
		if (MainActivity.theCurrentVehicle != null) {
			if (MainActivity.theCurrentVehicle.name != null) {
				if (MainActivity.theCurrentVehicle.name.toLowerCase().contains("v2")) {
					defaultToV2Gauges = true;
				}
			}
		}
		
	    // A stored AID, keyed by the gauge id as a string such as "92", wins over the default, so
	    // a user's choice survives a restart.
	    SharedPreferences prefs = context.getSharedPreferences("iQuadPrefs",Context.MODE_PRIVATE);

		GaugeView gauge92 = new GaugeView(context, 92);
		gauge92.setLayoutParams(params);
	    Integer gaugeID	= 92; 
	    int gaugeAID 	= prefs.getInt(gaugeID.toString(), defaultToV2Gauges ? 75 : -1);
	    gauge92.setAID(gaugeAID);
		addView(gauge92);
		
		GaugeView gauge91 = new GaugeView(context, 91);
		gauge91.setLayoutParams(params);
	    gaugeAID 	= prefs.getInt(((Integer)91).toString(), defaultToV2Gauges ? 78 : -1);
	    gauge91.setAID(gaugeAID);
		addView(gauge91);
		
		GaugeView gauge94 = new GaugeView(context, 94);
		gauge94.setLayoutParams(params);
	    gaugeAID 	= prefs.getInt(((Integer)94).toString(), defaultToV2Gauges ? 0 : -1);
	    gauge94.setAID(gaugeAID);
		addView(gauge94);
		
		GaugeView gauge93 = new GaugeView(context, 93);
		gauge93.setLayoutParams(params);
	    gaugeAID 	= prefs.getInt(((Integer)93).toString(), defaultToV2Gauges ? 76 : -1);
	    gauge93.setAID(gaugeAID);
		addView(gauge93);
		
		GaugeView gauge90 = new GaugeView(context, 90);
		gauge90.setLayoutParams(params);
	    // The center gauge 90 defaults to AID 8 for every vehicle and has no close button.
	    gaugeAID 	= prefs.getInt(((Integer)90).toString(), 8);
	    gauge90.setAID(gaugeAID);
		addView(gauge90);
				
		// Indicators start hidden, or for the diff lock in its off image, until updateDisplay
		// applies live flags.
		ImageView diffLockIndicator = new ImageView(context);
		diffLockIndicator.setBackgroundColor(Color.TRANSPARENT);
		diffLockIndicator.setId(TORQUE_LOCK_INDICATOR);
		diffLockIndicator.setImageResource(R.drawable.bmp_difflock_off);
		diffLockIndicator.setLayoutParams(params);
		addView(diffLockIndicator);
		
		ImageView sootIndicator = new ImageView(context);
		sootIndicator.setBackgroundColor(Color.TRANSPARENT);
		sootIndicator.setId(SOOT_INDICATOR);
		sootIndicator.setImageResource(R.drawable.bmp53_side_glow);
		sootIndicator.setLayoutParams(params);
		sootIndicator.setVisibility(View.INVISIBLE);
		addView(sootIndicator);
		
		ImageView soxIndicator = new ImageView(context);
		soxIndicator.setBackgroundColor(Color.TRANSPARENT);
		soxIndicator.setId(SOX_INDICATOR);
		soxIndicator.setImageResource(R.drawable.bmp54_side_glow);
		soxIndicator.setLayoutParams(params);
		soxIndicator.setVisibility(View.INVISIBLE);
		addView(soxIndicator);
		
		ImageView turboIndicator = new ImageView(context);
		turboIndicator.setBackgroundColor(Color.TRANSPARENT);
		turboIndicator.setId(TURBO_INDICATOR);
		turboIndicator.setImageResource(R.drawable.bmp1_side_glow);
		turboIndicator.setLayoutParams(params);
		turboIndicator.setVisibility(View.INVISIBLE);
		addView(turboIndicator);

		// Shared by all four close buttons; closeGauge tells them apart by the clicked view's id,
		// and the Toast shows that id.
		OnClickListener closeGaugeListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				Integer id = v.getId();
	        	Toast.makeText(ourContext, id.toString(), Toast.LENGTH_SHORT).show();
	        	closeGauge(v);
			}
			
		};
		
		ImageButton closeLeft = new ImageButton(context);
		closeLeft.setId(GAUGE_CLOSE_LEFT);
		closeLeft.setLayoutParams(params);
		closeLeft.setImageResource(R.drawable.close);
		closeLeft.setBackgroundColor(Color.TRANSPARENT);
	    // Every close button starts hidden; drawerOpened shows only those whose gauge holds an
	    // AID.
	    closeLeft.setVisibility(View.GONE);
		closeLeft.setOnClickListener(closeGaugeListener);
		addView(closeLeft);
		
		ImageButton closeTopLeft = new ImageButton(context);
		closeTopLeft.setId(GAUGE_CLOSE_TOP_LEFT);
		closeTopLeft.setLayoutParams(params);
		closeTopLeft.setImageResource(R.drawable.close);
		closeTopLeft.setBackgroundColor(Color.TRANSPARENT);
		closeTopLeft.setVisibility(View.INVISIBLE);
		closeTopLeft.setOnClickListener(closeGaugeListener);
		addView(closeTopLeft);
		
		ImageButton closeRight = new ImageButton(context);
		closeRight.setId(GAUGE_CLOSE_RIGHT);
		closeRight.setLayoutParams(params);
		closeRight.setImageResource(R.drawable.close);
		closeRight.setBackgroundColor(Color.TRANSPARENT);
		closeRight.setVisibility(View.INVISIBLE);
		closeRight.setOnClickListener(closeGaugeListener);
		addView(closeRight);
		
		ImageButton closeTopRight = new ImageButton(context);
		closeTopRight.setId(GAUGE_CLOSE_TOP_RIGHT);
		closeTopRight.setLayoutParams(params);
		closeTopRight.setImageResource(R.drawable.close);
		closeTopRight.setBackgroundColor(Color.TRANSPARENT);
		closeTopRight.setVisibility(View.INVISIBLE);
		closeTopRight.setOnClickListener(closeGaugeListener);
		addView(closeTopRight);

		ImageView warningIndicator = new ImageView(context);
		warningIndicator.setBackgroundColor(Color.TRANSPARENT);
		warningIndicator.setId(WARNING_INDICATOR);
		warningIndicator.setImageResource(R.drawable.bmp_alert);
		warningIndicator.setLayoutParams(params);
		warningIndicator.setVisibility(View.INVISIBLE);
		addView(warningIndicator);
    }
	
	// ---------------------------------------------------------------------------------------------------------------------------------
	
	private int dipsToPx(float dipSize) {
		// Truncates toward zero, e.g. 228.57 dp at density 3.0 gives 685 px.
		return ((int)(dipSize * screenDensity));
	}
	
	// ---------------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// super.onLayout centers every child first; the switch below moves each child from that
		// spot, and a child with no matching case keeps it.
		super.onLayout(changed, l, t, r, b);
		
		// Horizontal divisor used only for the minus button background.
		final float yAdjustBy = 2.15f;

		// Offsets scale with the screen height in dp, not with this view's size, e.g. 1920 px at
		// density 3.0 gives 640 dp.
		int screenHeightDp = (int) ((float) MainActivity.screenMetrics.heightPixels / screenDensity);
		
		for (int i = 0; i < getChildCount(); i++) {
			
			View thisView = getChildAt(i);

			int left = thisView.getLeft();
			int right = thisView.getRight();
			int top = thisView.getTop();
			int bottom = thisView.getBottom();
			
			// Each case shifts left and top, then sets right and bottom from the view's own width
			// and height so its size is kept; e.g. at 640 dp and density 3.0 the diff lock moves
			// 160 dp right (480 px) and 228.57 dp down (685 px).
			switch (thisView.getId()) {
			
			case TORQUE_LOCK_INDICATOR:

			float adjustBy;
			adjustBy = screenHeightDp / (4.0f); 
			left += dipsToPx(adjustBy);
			right = left + thisView.getWidth();

			adjustBy = screenHeightDp / (2.8f); 
			top += dipsToPx(adjustBy);
			bottom = top + thisView.getHeight();

			break;

			case SOOT_INDICATOR:

			adjustBy = screenHeightDp / (8f); 
			left += dipsToPx(adjustBy);
			right = left + thisView.getWidth();

			adjustBy = screenHeightDp / (2.8f); 
			top += dipsToPx(adjustBy);
			bottom = top + thisView.getHeight();

			break;

			case SOX_INDICATOR:

			adjustBy = screenHeightDp / (30f); 
			left += dipsToPx(adjustBy);
			right = left + thisView.getWidth();

			adjustBy = screenHeightDp / (2.8f); 
			top += dipsToPx(adjustBy);
			bottom = top + thisView.getHeight();

			break;

			// The turbo and warning images stay horizontally centered and only move down; the
			// warning image moves a fixed 10 dp whatever the screen height.
			case TURBO_INDICATOR:

			right = left + thisView.getWidth();

			adjustBy = screenHeightDp / (4.8f); 
			top += dipsToPx(adjustBy);
			bottom = top + thisView.getHeight();

			break;

			case WARNING_INDICATOR:

			right = left + thisView.getWidth();

			adjustBy = 10f; 
			top += dipsToPx(adjustBy);
			bottom = top + thisView.getHeight();
					
			break;

			case PowerLevelButton.POWER_LEVEL_MINUS_BUTTON_BKG:

			adjustBy = screenHeightDp / yAdjustBy; 
			left -= dipsToPx(adjustBy);
			right = left + thisView.getWidth();

			adjustBy = screenHeightDp / 2.6f; 
			top += dipsToPx(adjustBy);
			bottom = top + thisView.getHeight();
			
			break;

			case PowerLevelButton.POWER_LEVEL_PLUS_BUTTON_BKG:

			adjustBy = screenHeightDp / 2.0f; 
			left += dipsToPx(adjustBy);
			right = left + thisView.getWidth();

			adjustBy = screenHeightDp / 2.6f; 
			top += dipsToPx(adjustBy);
			bottom = top + thisView.getHeight();

			break;

			case PowerLevelButton.POWER_LEVEL_MINUS_BUTTON:

			adjustBy = screenHeightDp / 2.0f; 
			left -= dipsToPx(adjustBy);
			right = left + thisView.getWidth();

			adjustBy = screenHeightDp / 2.7f; 
			top += dipsToPx(adjustBy);
			bottom = top + thisView.getHeight();
			
			break;

			case PowerLevelButton.POWER_LEVEL_PLUS_BUTTON:

			adjustBy = screenHeightDp / 2.0f; 
			left += dipsToPx(adjustBy);
			right = left + thisView.getWidth();

			adjustBy = screenHeightDp / 2.7f; 
			top += dipsToPx(adjustBy);
			bottom = top + thisView.getHeight();

			break;

			// Close buttons sit far out to the sides; e.g. at 640 dp the left one moves about 457
			// dp left and 61 dp up, and the right one mirrors it.
			case GAUGE_CLOSE_LEFT:

			adjustBy = screenHeightDp / (1.4f);
			left -= dipsToPx(adjustBy);
			right = left + thisView.getWidth();

			adjustBy = screenHeightDp / 10.5f; 
			top -= dipsToPx(adjustBy);
			bottom = top + thisView.getHeight();
			
			break;

			case GAUGE_CLOSE_TOP_LEFT:

			adjustBy = screenHeightDp / (1.6f); 
			left -= dipsToPx(adjustBy);
			right = left + thisView.getWidth();

			adjustBy = screenHeightDp / 2.5f;
			top -= dipsToPx(adjustBy);
			bottom = top + thisView.getHeight();
			
			break;
			
			case GAUGE_CLOSE_RIGHT:

			adjustBy = screenHeightDp / (1.4f);
			left += dipsToPx(adjustBy);
			right = left + thisView.getWidth();

			adjustBy = screenHeightDp / 10.5f; 
			top -= dipsToPx(adjustBy);
			bottom = top + thisView.getHeight();
			
			break;
			
			case GAUGE_CLOSE_TOP_RIGHT:

			adjustBy = screenHeightDp / (1.6f);
			left += dipsToPx(adjustBy);
			right = left + thisView.getWidth();

			adjustBy = screenHeightDp / 2.5f;
			top -= dipsToPx(adjustBy);
			bottom = top + thisView.getHeight();
			
			break;
			
			// Gauges 92 and 94 mirror each other up and out to the sides, while 91 and 93 mirror
			// each other slightly down and further out by an extra 10 dp; gauge 90 only moves
			// down.
			case 92:

			adjustBy = screenHeightDp / 2.5f; 
			left -= dipsToPx(adjustBy);
			right = left + thisView.getWidth();

			adjustBy = screenHeightDp / 4.0f; 
			top -= dipsToPx(adjustBy);
			bottom = top + thisView.getHeight();

			break;

			case 91:

			adjustBy = 10 + (screenHeightDp / 2.0f); 
			left -= dipsToPx(adjustBy);
			right = left + thisView.getWidth();
			
			adjustBy = screenHeightDp / 10f; 
			top += dipsToPx(adjustBy);
			bottom = top + thisView.getHeight();

			break;
			
			case 94:

			adjustBy = screenHeightDp / 2.5f; 
			left += dipsToPx(adjustBy);
			right = left + thisView.getWidth();

			adjustBy = screenHeightDp / 4.0f; 
			top -= dipsToPx(adjustBy);
			bottom = top + thisView.getHeight();

			break;

			case 93:

			adjustBy = 10 + (screenHeightDp / 2.0f); 
			left += dipsToPx(adjustBy);
			right = left + thisView.getWidth();

			adjustBy = screenHeightDp / 10f; 
			top += dipsToPx(adjustBy);
			bottom = top + thisView.getHeight();

			break;

			case 90:

			adjustBy = screenHeightDp / 10f; 
			top += dipsToPx(adjustBy);
			bottom = top + thisView.getHeight();
			
			break;
			}
			
			// Runs for every child, including ones no case moved, so each one gets its final
			// bounds.
			thisView.layout(left, top, right, bottom);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	
	public void closeAllGauges() {

		// A detached plain View is enough, because closeGauge reads only its id and then looks up
		// the real close button by that id in this layout.
		View dummyGauge = new View(ourContext);

		dummyGauge.setId(GAUGE_CLOSE_LEFT);
		closeGauge(dummyGauge);
		dummyGauge.setId(GAUGE_CLOSE_TOP_LEFT);
		closeGauge(dummyGauge);
		dummyGauge.setId(GAUGE_CLOSE_RIGHT);
		closeGauge(dummyGauge);
		dummyGauge.setId(GAUGE_CLOSE_TOP_RIGHT);
		closeGauge(dummyGauge);
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------
	
	private void closeGauge(View selectedGauge) {

	    GaugeView theGauge = null;
	    
		// Maps a close-button id to its gauge: left to 91, top left to 92, right to 93 and top
		// right to 94; any other id leaves theGauge null, and nothing happens.
		switch(selectedGauge.getId()) {
		
		case GAUGE_CLOSE_LEFT:
			
			theGauge = (GaugeView) this.findViewById(91);
			break;

		case GAUGE_CLOSE_TOP_LEFT:
			
			theGauge = (GaugeView) this.findViewById(92);
			break;

		case GAUGE_CLOSE_RIGHT:
			
			theGauge = (GaugeView) this.findViewById(93);
			break;

		case GAUGE_CLOSE_TOP_RIGHT:
			
			theGauge = (GaugeView) this.findViewById(94);
			break;
		}
		
		if (theGauge != null) {
			
			// Empties the slot and hides its close button; findViewById finds the real button in
			// this layout even when the caller passed the detached view from closeAllGauges.
			theGauge.setAID(-1);
    		findViewById(selectedGauge.getId()).setVisibility(View.GONE);
    
    	    SharedPreferences prefs = ourContext.getSharedPreferences("iQuadPrefs", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = prefs.edit();
    		
    	    // Removing the key, rather than storing -1, means the next construction falls back to
    	    // the default, which for a v2-named vehicle is again a real AID; commit writes
    	    // synchronously.
    	    editor.remove(((Integer)theGauge.getId()).toString());
    	    editor.commit();

    		((DashboardLayout)getParent().getParent()).refreshGaugeSelectionDrawer();
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------------------
	
	public void zeroAllGauges() {

		// Resets every GaugeView's value and text to zero; gauge 90 also has its power level
		// reset.
		for (int i = 0; i < getChildCount(); i++) {
			
			if (getChildAt(i) instanceof GaugeView) {
				
				GaugeView theGauge = (GaugeView) getChildAt(i);
				
				theGauge.setCurrentValue(0.0f, "0");
				if (theGauge.getId() == 90) {
					
					theGauge.updatePowerLevel(0);
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------
	
	public void turboOn() {
	
		// Shows the turbo glow; the null check covers a layout without that child.
		ImageView turboIndicator = ((ImageView) this.findViewById(TURBO_INDICATOR));
	
		if (turboIndicator != null) {
			
			turboIndicator.setVisibility(View.VISIBLE);
			turboIndicator.invalidate();
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------------------
	
	public void turboOff() {
		
		ImageView turboIndicator = ((ImageView) this.findViewById(TURBO_INDICATOR));

		if (turboIndicator != null) {
			
			turboIndicator.setVisibility(View.INVISIBLE);
			turboIndicator.invalidate();
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	
	public void drawerOpened() {

		GaugeView theGauge = null; 
			
		// A close button is shown only when its gauge holds an AID other than -1; this method
		// never hides a button, so one already showing stays visible.
		theGauge = (GaugeView) this.findViewById(91);
		if (theGauge.currentAID != -1) {
			
			this.findViewById(GAUGE_CLOSE_LEFT).setVisibility(View.VISIBLE);
		}
			
		theGauge = (GaugeView) this.findViewById(93);
		if (theGauge.currentAID != -1) {
			
			this.findViewById(GAUGE_CLOSE_RIGHT).setVisibility(View.VISIBLE);
		}
			
		theGauge = (GaugeView) this.findViewById(92);
		if (theGauge.currentAID != -1) {
			
			this.findViewById(GAUGE_CLOSE_TOP_LEFT).setVisibility(View.VISIBLE);
		}

		theGauge = (GaugeView) this.findViewById(94);
		if (theGauge.currentAID != -1) {
			
			this.findViewById(GAUGE_CLOSE_TOP_RIGHT).setVisibility(View.VISIBLE);
		}
	}	
	
	// ---------------------------------------------------------------------------------------------------------------------------------

	public void drawerClosed() {

		// Hides all four buttons whatever the gauges hold; drawerOpened shows them again.
		this.findViewById(GAUGE_CLOSE_LEFT).setVisibility(View.GONE);
		this.findViewById(GAUGE_CLOSE_RIGHT).setVisibility(View.GONE);
		this.findViewById(GAUGE_CLOSE_TOP_LEFT).setVisibility(View.GONE);
		this.findViewById(GAUGE_CLOSE_TOP_RIGHT).setVisibility(View.GONE);
		
		invalidate();
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	
	public void dragIconMotion(MotionEvent event) {

		// One Rect is reused for every hit test.
		Rect ourRect = new Rect();
		
		// The first pass clears every highlight, so at most one gauge is highlighted after this
		// call.
		for (int i = 0; i < getChildCount(); i++) {

			if (getChildAt(i) instanceof GaugeView) {
				
				((GaugeView) getChildAt(i)).faceHighlight = false;
			}
		}
		
		// Touch points are compared with child bounds in this layout's coordinates, so the event
		// must be relative to this view; children are checked in the order added (92, 91, 94, 93,
		// 90), and the first hit wins.
		for (int i = 0; i < getChildCount(); i++) {
			
			if (getChildAt(i) instanceof GaugeView) {
				
				GaugeView thisView = (GaugeView) getChildAt(i);

	    		int left = thisView.getLeft();
	    		int right = thisView.getRight();
	    		int top = thisView.getTop();
	    		int bottom = thisView.getBottom();
	    		
	    		if (thisView.getId() == 90) {
	    			
	    			// Gauge 90 ignores the bottom quarter of its bounds, e.g. a 400 px tall gauge
	    			// accepts hits only in its top 300 px.
	    			bottom = bottom - thisView.getHeight()/4;
	    		}

	    		ourRect.set(left, top, right, bottom);
	    		
	        	if (ourRect.contains((int)event.getX(), (int)event.getY())) {
	        		
	            	thisView.faceHighlight = true;
	            	break;
	        	}
			}
    	}
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------
	
	public void dragIconStop(int AID) {
		
		// Gives AID to the highlighted gauge, if any, saves it under that gauge's id and calls
		// drawerOpened so its close button appears; every gauge then loses its highlight and is
		// redrawn, whether or not one was hit.
		for (int i = 0; i < getChildCount(); i++) {
			
			if (getChildAt(i) instanceof GaugeView) {
				
				GaugeView thisView = (GaugeView) getChildAt(i);
		    	
				if (thisView.faceHighlight) {
		    
					thisView.setAID(AID);
		    
					SharedPreferences prefs = ourContext.getSharedPreferences("iQuadPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
		    
					editor.putInt(((Integer)thisView.getId()).toString(), AID);
					editor.commit();
	    
					drawerOpened();
		    	}
		    	thisView.faceHighlight = false;
		    	thisView.invalidate();
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------
	
	public boolean aidIsActive(int AID) {
    	
		// True once any GaugeView holds AID; passing -1 gives true whenever any gauge is empty.
		boolean returnValue = false;
	    
		for (int i = 0; i < getChildCount(); i++) {
			
			if (getChildAt(i) instanceof GaugeView) {
				
				if (((GaugeView) getChildAt(i)).currentAID == AID) {
					
					returnValue = true;
					break;
				}
			}
		}

		return returnValue;
    }
	
	// ---------------------------------------------------------------------------------------------------------------------
	
	public void setCurrentValue(int aid, float value, String formattedString) {
		
		// Three special AIDs go only to gauge 90: power level, current gear text and power level
		// maximum.
		if (aid == MainActivity.POWER_LEVEL_AID) {
	
			GaugeView powerGauge = (GaugeView) this.findViewById(90);
			
			if (powerGauge != null) {
				
				powerGauge.updatePowerLevel((int) value);
			}
		}
		else if (aid == MainActivity.CURRENT_GEAR_AID) {
         
         	GaugeView powerGauge = (GaugeView) this.findViewById(90);
         	
         	if (powerGauge != null)
           	{
         		powerGauge.updateCurrentGear(formattedString);
       		}
       	}
		else if (aid == MainActivity.MAX_POWER_LEVELS_AID) { 
         
         	GaugeView powerGauge = (GaugeView) this.findViewById(90);
         	
         	if (powerGauge != null) {
           
         		// Negative maximums are ignored; otherwise the count is stored as a top index,
         		// e.g. 5 levels gives powerLevelMax 4.
         		if (value >= 0) {
           		 
         			powerGauge.powerLevelMax = (int) value - 1;
         		}
         	}
     	}
		else {
			
			// Any other AID goes to every gauge holding it, so two gauges showing the same AID
			// both update; the cast relies on ids 90 to 94 belonging only to GaugeViews.
			int lastGaugeID = 94;
			
			for (int i = 0; i < getChildCount(); i++) {
			
				if (getChildAt(i).getId()  >= 90 && getChildAt(i).getId() <= lastGaugeID) {
				
					GaugeView theGauge = (GaugeView) getChildAt(i);
					
		            if (theGauge.currentAID == aid) {

		            	theGauge.setCurrentValue(value, formattedString);
		            }
				}
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------
	
	public void updateDisplay() {

		for (int i = 0; i < getChildCount(); i++) {

			View thisView = getChildAt(i);

			// Redraws the five gauges, then sets each indicator from live state.
			if  ((thisView.getId() >= 90) && (thisView.getId() <= 94)) {

				thisView.invalidate();
			}
		}

		ImageView diffLockIndicator = ((ImageView) this.findViewById(TORQUE_LOCK_INDICATOR));

		if (diffLockIndicator != null) {

			AVFormatterData d = DashboardLayout.currentAidValues.get(MainActivity.TORQUE_LOCK_AID);

			// With no entry for the AID the indicator keeps its last image or visibility;
			// otherwise only exactly AVFlagEnabled turns it on.
			if (d != null) {

				if (d.flags == AVFormatter.AVFlagEnabled) {

					diffLockIndicator.setImageResource(R.drawable.bmp_difflock_on);
				}
				else {

					diffLockIndicator.setImageResource(R.drawable.bmp_difflock_off);
				}

				diffLockIndicator.invalidate();
			}
		}

		ImageView sootIndicator = ((ImageView) this.findViewById(SOOT_INDICATOR));

		if (sootIndicator != null) {

			AVFormatterData d = DashboardLayout.currentAidValues.get(MainActivity.SOOT_AID);

			if (d != null) {

				if (d.flags == AVFormatter.AVFlagEnabled) {

					sootIndicator.setVisibility(View.VISIBLE);
				}
				else {

					sootIndicator.setVisibility(View.INVISIBLE);
				}

				sootIndicator.invalidate();
			}
		}

		ImageView soxIndicator = ((ImageView) this.findViewById(SOX_INDICATOR));

		if (soxIndicator != null) {

			AVFormatterData d = DashboardLayout.currentAidValues.get(MainActivity.SOX_AID);

			if (d != null) {

				if (d.flags == AVFormatter.AVFlagEnabled) {

					soxIndicator.setVisibility(View.VISIBLE);
				}
				else {

					soxIndicator.setVisibility(View.INVISIBLE);
				}

				soxIndicator.invalidate();
			}
		}

		ImageView warningIndicator = ((ImageView) this.findViewById(WARNING_INDICATOR));

		if (warningIndicator != null) {

			// Follows DashboardLayout.warningOn instead of a flags entry in currentAidValues.
			if (DashboardLayout.warningOn) {

				warningIndicator.setVisibility(View.VISIBLE);
			}
			else {

				warningIndicator.setVisibility(View.INVISIBLE);
			}
		}
		warningIndicator.invalidate();
	}
}

// ---------------------------------------------------------------------------------------------------------------------------------
