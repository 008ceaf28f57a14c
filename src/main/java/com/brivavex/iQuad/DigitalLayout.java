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

/**
 * Three rows of three digital gauges. Each gauge's view ID is also the SharedPreferences key
 * holding its AID, and each close button's ID is the gauge ID plus 300.
 */
public class DigitalLayout extends QuadzillaLayout{
	
	public static final int MAX_GAUGES = 9;
	
	/**
	 * Row bases; a gauge ID is base plus column, giving 100-102, 200-202 and 300-302.
	 */
	public static final int DIGITAL_ROW_1 = 100;
	public static final int DIGITAL_ROW_2 = 200;
	public static final int DIGITAL_ROW_3 = 300;
	
	private int screenHeight;
	
	private Context ourContext = null;
	
	DigitalGaugeRow row1;
	DigitalGaugeRow row2;
	DigitalGaugeRow row3;

	public DigitalLayout(Context context) {
		super(context);
		ourContext = context;
		
		SharedPreferences prefs = context.getSharedPreferences("iQuadPrefs", 0);
		
		screenHeight = MainActivity.screenMetrics.heightPixels;
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		
		// create the gauge rows
		row1 = new DigitalGaugeRow(context, DigitalGaugeRow.HORIZONTAL);
		row1.setLayoutParams(lp);
		// Row IDs 10, 20 and 30 stay clear of the gauge and close-button ID ranges.
		row1.setId(10);
		addView(row1);
		
		row2 = new DigitalGaugeRow(context, DigitalGaugeRow.HORIZONTAL);
		row2.setLayoutParams(lp);
		row2.setId(20);
		addView(row2);
		
		row3 = new DigitalGaugeRow(context, DigitalGaugeRow.HORIZONTAL);
		row3.setLayoutParams(lp);
		row3.setId(30);
		addView(row3);
		
		// create the individual gauge views and place them in their correct places
		for (int index = 0; index < MAX_GAUGES; index++) {
			// Index 4 gives 100 + 100 + 1 = 201: row 2, column 1.
			Integer gaugeID = DIGITAL_ROW_1 + (index/3 * 100) + (index % 3);
			DigitalGaugeView gauge = new DigitalGaugeView(context, gaugeID);
			gauge.setLayoutParams(lp);
			// A missing key yields -1, which leaves the gauge empty.
			gauge.setAID(prefs.getInt(gaugeID.toString(), -1));
			addView(gauge);
		}
		
		// init a common listener so we only have to make one, and then attach it when we need to
		OnClickListener oclBtnClose = new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeGauge(v);
			}
		};
		
		// now add all the close image buttons
		for (int index = 0; index < MAX_GAUGES; index++) {
			// Close buttons take 400-402, 500-502 and 600-602; index 4 gives 501.
			int viewId = DIGITAL_ROW_1 + (index/3 * 100) + 300 + (index % 3);
			ImageButton closeButton = new ImageButton(context);
			closeButton.setId(viewId);
			closeButton.setLayoutParams(lp);
			closeButton.setImageResource(R.drawable.close);
			closeButton.setBackgroundColor(Color.TRANSPARENT);
			closeButton.setVisibility(View.INVISIBLE);
			closeButton.setOnClickListener(oclBtnClose);
			
			addView(closeButton);
		}
	}

	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b) {
		
		super.onLayout(changed, l, t, r, b);

		int sidePadding = 0;
		
		// position / resize the three rows
		int row1Left = row1.getLeft();
		int row1Right = row1.getRight();
		// Row 1 moves up from its centred spot by its own height plus a twentieth of the screen
		// height, so the three rows stack around the centre with 5 px gaps.
		int row1Top = row1.getTop() - row1.getHeight() - (screenHeight / 20);
		int row1Bottom = row1Top + row1.getHeight();
		int row2Top = row1Bottom + 5;
		int row2Bottom = row2Top + row2.getHeight();
		int row3Top = row2Bottom + 5;
		int row3Bottom = row3Top + row3.getHeight();
		row1.layout(row1Left, row1Top, row1Right, row1Bottom);
		row2.layout(row1Left, row2Top, row1Right, row2Bottom);
		row3.layout(row1Left, row3Top, row1Right, row3Bottom);
		
		for (int index = 0; index < MAX_GAUGES; index++) {
			int viewID = DIGITAL_ROW_1 + (index/3 * 100) + (index % 3);
			View child = findViewById(viewID);
			int top;
			int bottom;
			if (viewID < DIGITAL_ROW_2) {
				top = row1Top;
				bottom = row1Bottom;
			} else if (viewID < DIGITAL_ROW_3) {
				top = row2Top;
				bottom = row2Bottom;
			} else if (viewID < (DIGITAL_ROW_3 + 100)) {
				top = row3Top;
				bottom = row3Bottom;
			} else {
				top = 0;
				bottom = 0;
			}
			// Each column is offset by width plus padding; with width 264 and padding 6, column 2
			// starts 540 px right of row 1.
			int newLeft = sidePadding + row1.getLeft() + ((index % 3) * (DigitalGaugeView.DIGITAL_GAUGE_WIDTH + DigitalGaugeView.DIGITAL_GAUGE_PADDING));
			int newRight = newLeft + DigitalGaugeView.DIGITAL_GAUGE_WIDTH;
			child.layout(newLeft, top, newRight, bottom);
			
			// handle the close button for this gauge, if it's visible at all
			child = findViewById(viewID + 300);
			// Puts the close button 10 px up and left of the gauge's top-left corner.
			newLeft = newLeft - 10;
			top = top - 10;
			child.layout(newLeft, top, newLeft + child.getWidth(), top + child.getHeight());
		}
	}
	
	public void closeAllGauges() {
		// use a stand-in view that carries each close button's ID
		View closeSim = new View(ourContext);
		
		for (int index = 0; index < MAX_GAUGES; index++) {
			int viewId = DIGITAL_ROW_1 + (index/3 * 100) + 300 + (index % 3);

			// clear the settings from shared pref and from the gauges
			closeSim.setId(viewId);
			// closeGauge reads only the view's ID, so a plain view carrying each button's ID
			// clears every gauge.
			closeGauge(closeSim);
		}
	}
	
	public void zeroAllGauges() {
		int max = getChildCount();
		for (int index = 0; index < max; index++) {
			if (getChildAt(index) instanceof DigitalGaugeView) {
				((DigitalGaugeView) getChildAt(index)).setCurrentValue(0.0f, "0");
			}
		}
	}
	
	/**
	 * Finds the gauge by subtracting 300 from the button ID. Removing the key makes the next load
	 * read -1. Assumes this layout sits two levels below a DashboardLayout.
	 */
	private void closeGauge(View closeIcon) {
		
		DigitalGaugeView view = (DigitalGaugeView) findViewById(closeIcon.getId() - 300);
		if (view != null) {
			// make sure we save the empty status in the preferences file
			view.setAID(-1);
			findViewById(closeIcon.getId()).setVisibility(View.GONE);
			
			SharedPreferences prefs = ourContext.getSharedPreferences("iQuadPrefs", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(((Integer) view.getId()).toString());
			editor.commit();
			((DashboardLayout) this.getParent().getParent()).refreshGaugeSelectionDrawer();
		}
	}
	
	@Override
	public void drawerOpened() {
		for (int index = 0; index < MAX_GAUGES; index++) {
			int viewID = DIGITAL_ROW_1 + (index/3 * 100) + (index % 3);
			DigitalGaugeView view = (DigitalGaugeView) findViewById(viewID);
			if (view != null) {
				if (view.currentAID != -1) {
					// this gauge has a valid AID and we need to go ahead and show the close icon
					viewID += 300;
					View img = findViewById(viewID);
					img.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	@Override
	public void drawerClosed() {
		for (int index = 0; index < MAX_GAUGES; index++) {
			int viewID = DIGITAL_ROW_1 + (index/3 * 100) + 300 + (index % 3);	// get the ID of the close button for this gauge view
			View img = findViewById(viewID);
			img.setVisibility(View.GONE);
		}
		invalidate();
	}
	
	@Override
	public void dragIconMotion(MotionEvent event) {
		Rect thisArea = new Rect();
		
		// turn off any highlights that might be in effect
		int max = getChildCount();
		for (int index = 0; index < max; index++) {
			if (getChildAt(index) instanceof DigitalGaugeView) {
				((DigitalGaugeView) getChildAt(index)).faceHighlight = false;
			}
		}
		// end turn off highlights
		
		for (int index = 0; index < getChildCount(); index++) {
			if (getChildAt(index) instanceof DigitalGaugeView) {
				DigitalGaugeView gauge = (DigitalGaugeView) getChildAt(index);
				int left = gauge.getLeft();
				int right = gauge.getRight();
				int top = gauge.getTop();
				int bottom = gauge.getBottom();
				thisArea.set(left, top, right, bottom);
				// Highlights were all cleared above, so at most one gauge is highlighted: the
				// first whose bounds contain the touch point.
				if (thisArea.contains((int)event.getX(),(int)event.getY())) {
					// set this gauge to highlight the face
					gauge.faceHighlight = true;
					break;
				}
			}
		}
	}
	
	@Override
	public void dragIconStop(int aid) {
		
		for (int index = 0; index < getChildCount(); index++) {
			if (getChildAt(index) instanceof DigitalGaugeView) {
				DigitalGaugeView gauge = (DigitalGaugeView) getChildAt(index);
				// The highlighted gauge takes the AID, saved under its view ID. Every gauge then
				// loses its highlight and redraws.
				if (gauge.faceHighlight) {
					// we've got our winner and need to update the
					// prefs and the AID for this gauge view
					gauge.setAID(aid);
					
					SharedPreferences prefs = ourContext.getSharedPreferences("iQuadPrefs", 0);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt((((Integer) gauge.getId())).toString(), aid);
					editor.commit();
					
					drawerOpened();	// show the close icons again
				}
				gauge.faceHighlight = false;
				gauge.invalidate();
			}
		}
	}
	
	@Override
	public boolean aidIsActive(int aid) {
		boolean isActive = false;
		
		for (int index = 0; index < getChildCount(); index++) {
			if (getChildAt(index) instanceof DigitalGaugeView) {
				DigitalGaugeView gauge = (DigitalGaugeView) getChildAt(index);
				// Passing -1 returns true whenever any gauge is empty.
				if (gauge.currentAID == aid) {
					isActive = true;
					break;
				}
			}
		}

		return isActive;
	}
	
	@Override
	public void setCurrentValue(int aid, float newValue, String newStringValue) {
		
		for (int index = 0; index < MAX_GAUGES; index++) {	// loop through the gauges
			int viewID = DIGITAL_ROW_1 + (index/3 * 100) + (index % 3);
			
			DigitalGaugeView view = ((DigitalGaugeView) findViewById(viewID));
			
			// Several gauges may show the same AID, and all of them get the value; it appears
			// after updateDisplay.
			if (view.currentAID == aid) {
				view.setCurrentValue(newValue, newStringValue);
			}
		}
	}
	
	public void updateDisplay() {
		invalidate();
	}
	
}
