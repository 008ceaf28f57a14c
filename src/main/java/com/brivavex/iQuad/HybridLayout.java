/*
 * Builds and runs a dashboard screen of one large round gauge (view id 690) ringed by nine small
 * digital gauge slots, optional power-level minus/plus buttons and status images for torque lock,
 * soot, SOx, turbo and warning. The constructor adds every child with one centered WRAP_CONTENT
 * parameter set, and onLayout then moves each child relative to the large gauge and the three row
 * views. Gauges are found by fixed ids: slot ids come from 400 + 100*row + column, and close
 * buttons sit at slot id + 600. The AID shown by each gauge is saved in the "iQuadPrefs"
 * SharedPreferences under its view id, written on drag-and-drop and removed on close. Incoming
 * values reach the gauges through setCurrentValue, and updateDisplay refreshes the status images
 * from DashboardLayout's shared value map.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brivavex.iQuad.AVFormatter.AVFormatter;
import com.brivavex.iQuad.AVFormatter.AVFormatterData;

public class HybridLayout extends QuadzillaLayout
{
	/**
	 * Row views whose bounds anchor the small digital gauges in onLayout; row1 sits above the
	 * large gauge, row2 to its left and row3 to its right.
	 */
	DigitalGaugeRow row1 = null;
	DigitalGaugeRow row2 = null;
	DigitalGaugeRow row3 = null;

	/**
	 * Kept for the close buttons and the SharedPreferences reads and writes made after
	 * construction.
	 */
	private Context ourContext = null;
	private float screenDensity = 1;

	/**
	 * Three rows of three digital slots; every slot and close-button loop runs over this count.
	 */
	public static final int MAX_GAUGES = 9;
	
	/**
	 * Base ids of the three slot rows; a slot's id adds its column (0 to 2) to its row base.
	 */
	public static final int DIGITAL_ROW_1 = 400;
	public static final int DIGITAL_ROW_2 = 500;
	public static final int DIGITAL_ROW_3 = 600;

	public HybridLayout(Context context)
	{
		super(context);
		ourContext = context;

		screenDensity = MainActivity.screenMetrics.density;

		// Saved AIDs are stored here under the decimal string of the gauge's view id.
		SharedPreferences prefs = context.getSharedPreferences("iQuadPrefs", 0);

		// One parameter object is shared by all children, so each child starts centered by
		// FrameLayout before onLayout moves it.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		// Button backgrounds are added invisible and shown only when their matching button is
		// added below.
		ImageView pwr_down_bkg = new ImageView(context);
		pwr_down_bkg.setBackgroundColor(0);
		pwr_down_bkg.setId(PowerLevelButton.POWER_LEVEL_MINUS_BUTTON_BKG);
		pwr_down_bkg.setImageResource(R.drawable.pwr_down_bkg);
		pwr_down_bkg.setLayoutParams(layoutParams);
		pwr_down_bkg.setVisibility(INVISIBLE);
		addView(pwr_down_bkg);
		
		ImageView pwr_up_bkg = new ImageView(context);
		pwr_up_bkg.setBackgroundColor(0);
		pwr_up_bkg.setId(PowerLevelButton.POWER_LEVEL_PLUS_BUTTON_BKG);
		pwr_up_bkg.setImageResource(R.drawable.pwr_up_bkg);
		pwr_up_bkg.setLayoutParams(layoutParams);
		pwr_up_bkg.setVisibility(INVISIBLE);
		addView(pwr_up_bkg);
		
		PowerLevelButton plbtn = new PowerLevelButton(context);
		// The large left padding widens the touch area; onLayout subtracts it so the image still
		// lines up with its background.
		plbtn.setPadding(85, 30, 30, 30);
		plbtn.setBackgroundColor(0);
		plbtn.setImageResource(R.drawable.bmp_power_btn_minus);
		plbtn.setLayoutParams(layoutParams);
		plbtn.setId(PowerLevelButton.POWER_LEVEL_MINUS_BUTTON);
		
		plbtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// arg1 of -1 asks the main handler to step the power level down; the plus button
				// sends +1.
				MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_POWERLEVEL_CHANGE, -1, -1).sendToTarget();
			}
		});
		// The button is added only when viZion is off, or when both viZion and smarty are on;
		// otherwise it is never a child, and the null checks in onLayout skip it.
		if ( MainActivity.viZion )
		{
			if ( MainActivity.smarty )
			{
				pwr_down_bkg.setVisibility(VISIBLE);
				addView(plbtn);
			}
		}
		else
		{
			pwr_down_bkg.setVisibility(VISIBLE);
			addView(plbtn);
		}

		plbtn = new PowerLevelButton(context);
		plbtn.setPadding(5, 30, 75, 30);
		plbtn.setBackgroundColor(0);
		plbtn.setImageResource(R.drawable.bmp_power_btn_plus);
		plbtn.setLayoutParams(layoutParams);
		plbtn.setId(PowerLevelButton.POWER_LEVEL_PLUS_BUTTON);
		
		plbtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MainActivity.mainHandler.obtainMessage(MainActivity.MESSAGE_POWERLEVEL_CHANGE, +1, -1).sendToTarget();
			}
		});
		if ( MainActivity.viZion )
		{
			if ( MainActivity.smarty )
			{
				pwr_up_bkg.setVisibility(VISIBLE);
				addView(plbtn);
			}
		}
		else
		{
		
			pwr_up_bkg.setVisibility(VISIBLE);
			addView(plbtn);
		}

		// With no saved entry, the large gauge shows AID 8.
		GaugeView tempView = new GaugeView(context, 90);
		tempView.setLayoutParams(layoutParams);
		tempView.setId(690);
		tempView.setAID(prefs.getInt(Integer.toString(690), 8));
		addView(tempView);

		// Row ids 40, 50 and 60 do not overlap the slot ids 400 to 602.
		DigitalGaugeRow drowView = new DigitalGaugeRow(context, 2);
		drowView.setLayoutParams(layoutParams);
		drowView.setId(40);
		addView(drowView);
		row1 = drowView;

		drowView = new DigitalGaugeRow(context, 3);
		drowView.setLayoutParams(layoutParams);
		drowView.setId(50);
		addView(drowView);
		row2 = drowView;

		drowView = new DigitalGaugeRow(context, 3);
		drowView.setLayoutParams(layoutParams);
		drowView.setId(60);
		addView(drowView);
		row3 = drowView;

		for ( int i = 0 ; i < MAX_GAUGES ; i++ )
		{
			// The constructor argument is the id later looked up; for example i = 4 gives 400 +
			// 100*1 + 1 = 501.
			DigitalGaugeView digitalView = new DigitalGaugeView(context,(DIGITAL_ROW_1 + (100 * (i / 3)) + (i % 3)));
			digitalView.setLayoutParams(layoutParams);
			// A default of -1 marks an empty slot, and drawerOpened and closeGauge test for that.
			digitalView.setAID(prefs.getInt(Integer.toString(DIGITAL_ROW_1 + (100 * (i / 3)) + (i % 3)), -1));
			addView(digitalView);
		}
		
		// One listener serves all nine close buttons; closeGauge maps the button's id back to its
		// slot.
		OnClickListener closeButtonClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Integer cid = new Integer(v.getId());
				closeGauge(v);
			}
		};
		// close buttons sit 600 above the id of the gauge they close
		for ( int i = 0 ; i < MAX_GAUGES ; i++ )
		{
			 ImageButton imgBtn = new ImageButton(ourContext);
			 // For example the last slot, 602, gets close button 1202.
			 imgBtn.setId(DIGITAL_ROW_1 + (100 * (i / 3)) + (i % 3) + 600);
			 imgBtn.setLayoutParams(layoutParams);
			 imgBtn.setImageResource(R.drawable.close);
			 imgBtn.setBackgroundColor(0);
			 imgBtn.setVisibility(View.INVISIBLE);
			 imgBtn.setOnClickListener(closeButtonClickListener);
			 addView(imgBtn);
		}

		// Image 80 shows torque-lock state and is swapped in updateDisplay; 81 and 82 follow soot
		// and SOx, 83 turbo and 84 the warning flag.
		ImageView diffLockBmp = new ImageView(context);
		diffLockBmp.setBackgroundColor(0);
		diffLockBmp.setId(80);
		diffLockBmp.setImageResource(R.drawable.bmp_difflock_off);
		diffLockBmp.setLayoutParams(layoutParams);
		addView(diffLockBmp);

		diffLockBmp = new ImageView(context);
		diffLockBmp.setBackgroundColor(0);
		diffLockBmp.setId(81);
		diffLockBmp.setImageResource(R.drawable.bmp53_side_glow);
		diffLockBmp.setLayoutParams(layoutParams);
		diffLockBmp.setVisibility(View.INVISIBLE);
		addView(diffLockBmp);

		diffLockBmp = new ImageView(context);
		diffLockBmp.setBackgroundColor(0);
		diffLockBmp.setId(82);
		diffLockBmp.setImageResource(R.drawable.bmp54_side_glow);
		diffLockBmp.setLayoutParams(layoutParams);
		diffLockBmp.setVisibility(View.INVISIBLE);
		addView(diffLockBmp);

		ImageView bmp = new ImageView(context);
		bmp.setBackgroundColor(0);
		bmp.setId(83);
		bmp.setImageResource(R.drawable.bmp1_side_glow);
		bmp.setLayoutParams(layoutParams);
		bmp.setVisibility(View.INVISIBLE);
		addView(bmp);
		
		bmp = new ImageView(context);
		bmp.setBackgroundColor(0);
		bmp.setId(84);
		bmp.setImageResource(R.drawable.bmp_alert);
		bmp.setLayoutParams(layoutParams);
		bmp.setVisibility(View.INVISIBLE);
		addView(bmp);

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		View tempView;
		int spacer;
		int tempWidth;
		int tempHeight;

		// super.onLayout centers every child first; the steps below keep the large gauge's
		// centered horizontal position and move everything else relative to it.
		super.onLayout(changed, left, top, right, bottom);
		tempView = findViewById(690);
		if ( tempView != null )
		{
			left = tempView.getLeft();
			right = tempView.getRight();
			// Pushes the large gauge down by a quarter of its height, e.g. height 400 gives top
			// 100 and bottom 500, leaving room for row1 above it.
			top = (tempView.getHeight() / 4);
			bottom = top + (tempView.getHeight());
			tempView.layout(left, top, right, bottom);
		}

		// Move power level plus/minus into position
		tempView = findViewById(PowerLevelButton.POWER_LEVEL_MINUS_BUTTON_BKG);
		if ( tempView != null )
		{
			// The minus background's right edge sits one ninth of the gauge width inside its left
			// edge, and its bottom sits one fifth of the gauge height above the gauge bottom.
			right = (findViewById(690).getLeft() + (int)(findViewById(690).getWidth() / 9.0));
			left = right - tempView.getWidth();
			bottom = (findViewById(690).getBottom() - (int)(findViewById(690).getHeight() / 5.0));
			top = bottom - tempView.getHeight();
			tempView.layout(left, top, right, bottom);
		}
		// The plus background reuses the top and bottom just computed for the minus background; if
		// the minus background were missing, these would be the values left from the large-gauge
		// step.
		tempView = findViewById(PowerLevelButton.POWER_LEVEL_PLUS_BUTTON_BKG);
		if ( tempView != null )
		{
			left = (findViewById(690).getRight() - (int)(findViewById(690).getWidth() / 10.0));
			tempView.layout(left, top, (tempView.getWidth() + left), bottom);
		}

		tempView = findViewById(PowerLevelButton.POWER_LEVEL_MINUS_BUTTON);
		if ( tempView != null )
		{
			// The button is shifted left and up by its padding so its image lands on the
			// background, and the padding is added to the right and bottom edges.
			left = findViewById(PowerLevelButton.POWER_LEVEL_MINUS_BUTTON_BKG).getLeft();
			left -= tempView.getPaddingLeft();
			right = left + tempView.getWidth() + tempView.getPaddingRight();
			top = findViewById(PowerLevelButton.POWER_LEVEL_MINUS_BUTTON_BKG).getTop();
			top -= tempView.getPaddingTop();
			bottom = top + tempView.getHeight() + tempView.getPaddingBottom();
			tempView.layout(left, top, right, bottom);
		}
		tempView = findViewById(PowerLevelButton.POWER_LEVEL_PLUS_BUTTON);
		if ( tempView != null )
		{
			left = findViewById(PowerLevelButton.POWER_LEVEL_PLUS_BUTTON_BKG).getLeft();
			// The plus button is nudged a further twentieth of the gauge width to the right of its
			// background.
			left += (int)(findViewById(690).getWidth() / 20.0);
			left -= tempView.getPaddingLeft();
			right = left + tempView.getWidth() + tempView.getPaddingRight();
			top = findViewById(PowerLevelButton.POWER_LEVEL_PLUS_BUTTON_BKG).getTop();
			top -= tempView.getPaddingTop();
			bottom = top + tempView.getHeight() + tempView.getPaddingBottom();
			tempView.layout(left, top, right, bottom);
		}

		tempHeight = row1.getHeight();
		left = row1.getLeft();
		right = row1.getRight();
		// row1 keeps its centered horizontal position and sits directly above the large gauge,
		// bottom to its top.
		top = findViewById(690).getTop();
		top -= tempHeight;
		bottom = top + tempHeight;
		row1.layout(left, top, right, bottom);
		int row1Left = left;
		int row1Top = top;
		int row1Bottom = bottom;

		tempWidth = row2.getWidth();
		tempHeight = row2.getHeight();
		// row2 sits 10 px left of the large gauge, its right edge at that gap.
		left = findViewById(690).getLeft();
		spacer = 10;
		left -= spacer;
		right = left;
		left -= tempWidth;

		// row2's bottom lines up with the top of the plus background.
		top = findViewById(PowerLevelButton.POWER_LEVEL_PLUS_BUTTON_BKG).getTop();
		top -= tempHeight;
		bottom = top + tempHeight;
		row2.layout(left, top, right, bottom);
		int row2Left = left;
		int row2Top = top;

		// row 3 takes row 2's size and vertical position
		left = findViewById(690).getRight();
		spacer = 10;
		left += spacer;
		right = left;
		right += tempWidth;

		row3.layout(left, top, right, bottom);
		int row3Left = left;

		int newLeft;
		int newTop;
		for ( int i = 0 ; i < MAX_GAUGES ; i++ )
		{
			tempView = findViewById(DIGITAL_ROW_1 + (100 * (i / 3)) + (i % 3));
			// The row is chosen from the slot id: below 500 is row1, below 600 row2, otherwise
			// row3.
			if ( (DIGITAL_ROW_1 + (100 * (i / 3)) + (i % 3)) < DIGITAL_ROW_2 )
			{
				// Row1 slots run left to right, e.g. column 2 starts at row1Left + 2*(width +
				// padding).
				left = row1Left + ((i % 3) * (DigitalGaugeView.SMALL_DIGITAL_GAUGE_WIDTH + DigitalGaugeView.DIGITAL_GAUGE_PADDING));
				newLeft = left;
				right = left + DigitalGaugeView.SMALL_DIGITAL_GAUGE_WIDTH;
				top = row1Top;
				newTop = top;
				bottom = row1Bottom;
			}
			else if ( (DIGITAL_ROW_1 + (100 * (i / 3)) + (i % 3)) < DIGITAL_ROW_3 )
			{
				left = row2Left;
				newLeft = left;
				right = left + DigitalGaugeView.SMALL_DIGITAL_GAUGE_WIDTH;
				// Row2 slots stack downward from row2's top, one slot height plus padding apart.
				top = row2Top + ((i % 3) * (DigitalGaugeView.SMALL_DIGITAL_GAUGE_HEIGHT + DigitalGaugeView.DIGITAL_GAUGE_PADDING));
				newTop = top;
				bottom = top + DigitalGaugeView.SMALL_DIGITAL_GAUGE_HEIGHT;
			}
			else
			{
				left = row3Left;
				newLeft = left;
				right = left + DigitalGaugeView.SMALL_DIGITAL_GAUGE_WIDTH;
				// Row3 also starts from row2Top, so the two side columns line up.
				top = row2Top + ((i % 3) * (DigitalGaugeView.SMALL_DIGITAL_GAUGE_HEIGHT + DigitalGaugeView.DIGITAL_GAUGE_PADDING));
				newTop = top;
				bottom = top + DigitalGaugeView.SMALL_DIGITAL_GAUGE_HEIGHT;
			}
			tempView.layout(left, top, right, bottom);
			
			// The close button sits 10 px up and left of its slot's top-left corner.
			tempView = findViewById(DIGITAL_ROW_1 + (100 * (i / 3)) + (i % 3) + 600);
			left = newLeft - 10;
			right = left + tempView.getWidth();
			top = newTop - 10;
			bottom = top + tempView.getHeight();
			tempView.layout(left, top, right, bottom);
		}

		tempView = findViewById(80);
		if ( tempView != null )
		{
			right = findViewById(690).getRight();
			// The torque-lock image's right edge sits a 4.5th of the gauge width inside the
			// gauge's right edge, and its bottom a 3.5th of the height above the gauge bottom.
			right -= (int)(findViewById(690).getWidth() / 4.5);
			left = right - tempView.getWidth();

			bottom = findViewById(690).getBottom();
			bottom -= (int)(findViewById(690).getHeight() / 3.5);
			top = bottom - tempView.getHeight();
			tempView.layout(left, top, right, bottom);
		}
		tempView = findViewById(81);
		if ( tempView != null )
		{
			// Soot image 81 sits 4 px left of image 80, bottom-aligned with it.
			right = findViewById(80).getLeft();
			right -= 4;
			left = right - tempView.getWidth();

			bottom = findViewById(80).getBottom();
			top = bottom - tempView.getHeight();
			tempView.layout(left, top, right, bottom);
		}
		tempView = findViewById(82);
		if ( tempView != null )
		{
			// SOx image 82 sits 4 px left of 81 and also shares 80's bottom.
			right = findViewById(81).getLeft();
			right -= 4;
			left = right - tempView.getWidth();

			bottom = findViewById(80).getBottom();
			top = bottom - tempView.getHeight();
			tempView.layout(left, top, right, bottom);
		}
		tempView = findViewById(83);
		if ( tempView != null )
		{
			// Turbo image 83 keeps its centered horizontal position; only its vertical placement
			// comes from the gauge.
			right = tempView.getRight();
			left = tempView.getLeft();
			top = findViewById(690).getTop() + (int)(findViewById(690).getHeight() / 2.6);
			bottom = top + tempView.getHeight();
			tempView.layout(left, top, right, bottom);
		}

		tempView = findViewById(84);
		if ( tempView != null )
		{
			right = tempView.getRight();
			left = tempView.getLeft();
			top = findViewById(690).getTop() + (int)(findViewById(690).getHeight() / 1.9);
			bottom = top + tempView.getHeight();
			tempView.layout(left, top, right, bottom);
		}
	}

	/**
	 * A throwaway View carries each close-button id (1000 + 100*row + column, i.e. slot id + 600),
	 * so closeGauge clears all nine slots as if each button were clicked.
	 */
	@Override
	public void closeAllGauges()
	{
		View tempView;
		tempView = new View(ourContext);
		for ( int i = 0 ; i < MAX_GAUGES ; i++ )
		{
			tempView.setId(1000 + (100 * (i / 3)) + (i % 3));
			closeGauge(tempView);
		}
	}

	/**
	 * Finds the slot at the button id minus 600; when none is found, nothing changes.
	 */
	private void closeGauge(View v)
	{
		DigitalGaugeView gaugeView = (DigitalGaugeView) findViewById((v.getId() - 600));
		if ( gaugeView != null  )
		{
			// AID -1 empties the slot, matching the default used at construction.
			gaugeView.setAID(-1);
			// The close button is hidden with GONE; drawerOpened shows it again only if the slot
			// gets an AID.
			findViewById(v.getId()).setVisibility(View.GONE);

			SharedPreferences.Editor prefs = ourContext.getSharedPreferences("iQuadPrefs", 0).edit();
			// Removing the key means the next construction loads the -1 default for this slot.
			prefs.remove(Integer.toString(gaugeView.getId()));
			prefs.commit();

			((DashboardLayout)(this.getParent().getParent())).refreshGaugeSelectionDrawer();
		}
	}

	@Override
	public void zeroAllGauges()
	{
		// Sets every gauge child to 0 and resets the large gauge's power level display to 0.
		for ( int i = 0 ; i < getChildCount() ; i++ )
		{
			if ( getChildAt(i) instanceof GaugeView )
			{
				((GaugeView)getChildAt(i)).setCurrentValue(0, "0");
				if ( ((GaugeView)getChildAt(i)).getId() == 690 )
				{
					((GaugeView)getChildAt(i)).updatePowerLevel(0);
				}
			}
			else if ( getChildAt(i) instanceof DigitalGaugeView )
			{
				((DigitalGaugeView)getChildAt(i)).setCurrentValue(0, "0");
			}
		}
	}
	
	@Override
	public void turboOn()
	{
		// Turbo image 83 is only shown or hidden here; its position comes from onLayout.
		ImageView turboImg = (ImageView) findViewById(83);
		if ( turboImg != null )
		{
			turboImg.setVisibility(VISIBLE);
			turboImg.invalidate();
		}
	}
	
	@Override
	public void turboOff()
	{
		ImageView turboImg = (ImageView) findViewById(83);
		if ( turboImg != null )
		{
			turboImg.setVisibility(INVISIBLE);
			turboImg.invalidate();
		}
	}

	@Override
	public void drawerOpened()
	{
		View gaugeBtn;
		// Shows close buttons only for slots that hold an AID; the large gauge has no close
		// button.
		for ( int i = 0 ; i < MAX_GAUGES ; i++ )
		{
			DigitalGaugeView tempView = (DigitalGaugeView) findViewById(DIGITAL_ROW_1 + (100 * (i / 3)) + (i % 3));
			if ( (tempView != null) && (tempView.currentAID != -1) )
			{
				gaugeBtn = findViewById(DIGITAL_ROW_1 + (100 * (i / 3)) + (i % 3) + 600);
				gaugeBtn.setVisibility(VISIBLE);
			}
		}
	}

	@Override
	public void drawerClosed()
	{
		View gaugeBtn;
		for ( int i = 0 ; i < MAX_GAUGES ; i++ )
		{
			// Hides all nine close buttons, filled or empty.
			gaugeBtn = findViewById(DIGITAL_ROW_1 + (100 * (i / 3)) + (i % 3) + 600);
			gaugeBtn.setVisibility(View.GONE);
		}
		invalidate();
	}

	@Override
	public void dragIconMotion(MotionEvent event)
	{
		DigitalGaugeView gView;
		GaugeView gauge;
		int left;
		int right;
		int top;
		int bottom;
		Rect r = new Rect();

		// All highlights are cleared first, so at most one gauge is highlighted after each move.
		for ( int i = 0 ; i < getChildCount() ; i++ )
		{
			if ( getChildAt(i) instanceof DigitalGaugeView )
			{
				((DigitalGaugeView)getChildAt(i)).faceHighlight = false;
			}
		}
		((GaugeView)findViewById(690)).faceHighlight = false;
		// The first child whose bounds contain the touch point wins; break stops any overlapping
		// later child from also lighting up.
		for ( int i = 0 ; i < getChildCount() ; i++ )
		{
			if ( getChildAt(i) instanceof DigitalGaugeView )
			{
				gView = (DigitalGaugeView) getChildAt(i);
				left = gView.getLeft();
				right = gView.getRight();
				top = gView.getTop();
				bottom = gView.getBottom();
				r.set(left, top, right, bottom);
				if ( r.contains((int)event.getX(), (int)event.getY()) )
				{
					gView.faceHighlight = true;
					break;
				}
			}
			else if ( getChildAt(i) instanceof GaugeView )
			{
				gauge = (GaugeView) getChildAt(i);
				left = gauge.getLeft();
				right = gauge.getRight();
				top = gauge.getTop();
				// The bottom quarter of the large gauge is left out of its drop area.
				bottom = gauge.getBottom() - (gauge.getHeight() / 4);
				r.set(left, top, right, bottom);
				if ( r.contains((int)event.getX(), (int)event.getY()) )
				{
					gauge.faceHighlight = true;
					break;
				}
			}
		}
	}

	/**
	 * Drops the dragged AID onto whichever gauge dragIconMotion highlighted, then clears every
	 * highlight and redraws.
	 */
	@Override
	public void dragIconStop(int currentAID)
	{
		DigitalGaugeView gView;
		GaugeView gauge;
		for ( int i = 0 ; i < getChildCount() ; i++ )
		{
			if ( getChildAt(i) instanceof DigitalGaugeView )
			{
				gView = (DigitalGaugeView)getChildAt(i);
				if ( gView.faceHighlight )
				{
					gView.setAID(currentAID);
					SharedPreferences.Editor prefs = ourContext.getSharedPreferences("iQuadPrefs", 0).edit();
					// Saved under the gauge's id so the constructor restores this AID next time.
					prefs.putInt(Integer.toString(gView.getId()), currentAID);
					prefs.commit();

					drawerOpened();	// set the associated close button visible
				}
				gView.faceHighlight = false;
				gView.invalidate();
			}
			else if ( getChildAt(i) instanceof GaugeView )
			{
				gauge = (GaugeView) getChildAt(i);
				if ( gauge.faceHighlight )
				{
					gauge.setAID(currentAID);

					SharedPreferences.Editor prefs = ourContext.getSharedPreferences("iQuadPrefs", 0).edit();
					prefs.putInt(Integer.toString(gauge.getId()), currentAID);
					prefs.commit();

					drawerOpened();	// set the associated close button visible
				}
				gauge.faceHighlight = false;
				gauge.invalidate();
			}
		}
	}

	/**
	 * True when any digital slot or the large gauge currently shows the given AID.
	 */
	@Override
	public boolean aidIsActive(int aid)
	{
		boolean wantUpdates = false;
		
		for ( int i = 0 ; i < getChildCount() ; i++ )
		{
			if ( getChildAt(i) instanceof DigitalGaugeView )
			{
				if ( ((DigitalGaugeView)getChildAt(i)).currentAID == aid )
				{
					wantUpdates = true;
					break;
				}
			}
		}
		
		if ( !wantUpdates )
		{
			GaugeView g = (GaugeView) findViewById(690);
			if ( g != null )
			{
				if ( g.currentAID == aid )
				{
					wantUpdates = true;
				}
			}
		}
		
		return(wantUpdates);
	}
	
	@Override
	public void setCurrentValue(int aid, float value, String outValueStr)
	{
		GaugeView gView;
		DigitalGaugeView dView;

		// Power level, current gear and maximum power levels drive the large gauge directly rather
		// than through a slot AID.
		if ( aid == MainActivity.POWER_LEVEL_AID )
		{
			gView = (GaugeView) findViewById(690);
			if ( gView != null )
			{
				gView.updatePowerLevel((int)value);
			}
		}
		else if ( aid == MainActivity.CURRENT_GEAR_AID )
		{
			gView = (GaugeView) findViewById(690);
			if ( gView != null )
			{
				gView.updateCurrentGear(outValueStr);
			}
		}
		else if ( aid == MainActivity.MAX_POWER_LEVELS_AID )
		{
			gView = (GaugeView) findViewById(690);
			if ( gView != null )
			{
				if ( value >= 0 )
				{
					// Stores one less than the reported count, e.g. 5 levels gives a maximum of 4;
					// negative values are ignored.
					gView.powerLevelMax = (int)value - 1;
				}
			}
		}
		else	// aid points to some gauge other than power level
		{
			// Every slot holding this AID is updated, so one value can appear in several slots at
			// once.
			for ( int i = 0 ; i < MAX_GAUGES ; i++ )
			{
				dView = (DigitalGaugeView) findViewById(DIGITAL_ROW_1 + (100 * (i / 3)) + (i % 3));
				if ( (dView != null) )
				{
					if ( dView.currentAID == aid )
					{
						dView.setCurrentValue(value, outValueStr);
					}
				}
			}
			gView = (GaugeView) findViewById(690);
			if ( gView != null )
			{
				if ( gView.currentAID == aid )
				{
					gView.setCurrentValue(value, outValueStr);
				}
			}
		}
	}

	@Override
	public void updateDisplay()
	{
		AVFormatterData tempValue;

		// Status images follow the latest values in DashboardLayout's shared map.
		ImageView iView = (ImageView) findViewById(80);
		if ( iView != null )
		{
			tempValue = DashboardLayout.currentAidValues.get(MainActivity.TORQUE_LOCK_AID);
			// With no value yet for this AID, the image is left as it is.
			if ( tempValue != null )
			{
				if ( tempValue.flags == AVFormatter.AVFlagEnabled )
				{
					iView.setImageResource(R.drawable.bmp_difflock_on);
				}
				else
				{
					iView.setImageResource(R.drawable.bmp_difflock_off);
				}
			}
		}
		iView = (ImageView) findViewById(81);
		if ( iView != null )
		{
			tempValue = DashboardLayout.currentAidValues.get(MainActivity.SOOT_AID);
			if ( tempValue != null )
			{
				if ( tempValue.flags == AVFormatter.AVFlagEnabled )
				{
					iView.setVisibility(View.VISIBLE);
				}
				else
				{
					iView.setVisibility(View.INVISIBLE);
				}
			}
		}
		iView = (ImageView) findViewById(82);
		if ( iView != null )
		{
			tempValue = DashboardLayout.currentAidValues.get(MainActivity.SOX_AID);
			if ( tempValue != null )
			{
				if ( tempValue.flags == AVFormatter.AVFlagEnabled )
				{
					iView.setVisibility(View.VISIBLE);
				}
				else
				{
					iView.setVisibility(View.INVISIBLE);
				}
			}
		}

		// The warning image follows DashboardLayout's shared warning flag.
		if ( DashboardLayout.warningOn )
		{
			findViewById(84).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(84).setVisibility(View.INVISIBLE);
		}
		this.invalidate();
	}
}
