/*
 * Draws one digital gauge tile: a rounded rim with the assigned sensor's name, its units and the
 * latest value string in an LCD typeface. With no sensor assigned, it draws an outline instead,
 * optionally highlighted, and only while the dashboard drawer is open. setAID looks up the sensor
 * by AID among the current vehicle's sensors and sets the title and units, and setCurrentValue
 * stores the text that the next onDraw shows. Each constructor recomputes the static gauge sizes
 * from the screen width, and every gauge and DigitalGaugeRow share them. All drawing uses a canvas
 * scaled to the unit square.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;

import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.util.ArrayList;

public class DigitalGaugeView extends View {

	private static final String TAG = "GaugeView";

	private float currentValue = 0;
	
	/**
	 * A value of -1 means no sensor is assigned. onDraw reads attributes only when this is not -1,
	 * and setAID sets the two together.
	 */
	public int currentAID = -1;
	
	private QuadAttribute attributes;
	
	private int aidIconResId = 0;
	private int aidIconGlowResId = 0;

	// The range of values we're trying to display.
	private float minValue = 0;
	private float maxValue = 100;
	
	/**
	 * Static and overwritten by every constructor, so all instances and DigitalGaugeRow see the
	 * values from the most recent gauge.
	 */
	public static int DIGITAL_GAUGE_WIDTH = 194;
	public static int DIGITAL_GAUGE_HEIGHT = 130;
	public static int SMALL_DIGITAL_GAUGE_WIDTH = 150;
	public static int SMALL_DIGITAL_GAUGE_HEIGHT = 100;
	public static int DIGITAL_GAUGE_PADDING = 6;
	
	private String units;
	private String currentStringValue;

	private RectF faceRect;
	private Paint faceHighlightPaint;
	private RectF rimRect;

	private Paint rimPaint;
	private Paint rimCirclePaint;
	private Paint rimInnerCirclePaint;

	private Paint rimShadowPaint;

	private Paint scalePaint;
	private RectF scaleRect;

	private Paint titlePaint;
	private Paint valuePaint;
	private float screenDensity;
	
	private Context ourContext;
	private int thisPosition;
	public boolean faceHighlight = false;

	public DigitalGaugeView(Context context, int instanceNumber) {
		super(context);
		ourContext = context;
		thisPosition = instanceNumber;
		// Each gauge gets a third of three quarters of the screen width, minus padding. For
		// example, 800 px gives 200, so width is 194, height (int)(194*0.67) = 129, small width
		// 149 and small height 99.
		int autoSize = (MainActivity.screenMetrics.widthPixels * 3/4) / 3;
		DIGITAL_GAUGE_WIDTH = autoSize - DIGITAL_GAUGE_PADDING;
		float autoSizeRatio = 0.67f;
		DIGITAL_GAUGE_HEIGHT = (int) ((float)DIGITAL_GAUGE_WIDTH * autoSizeRatio);
		SMALL_DIGITAL_GAUGE_WIDTH = (int) ((float) DIGITAL_GAUGE_WIDTH * 0.773f);
		SMALL_DIGITAL_GAUGE_HEIGHT = (int) ((float)SMALL_DIGITAL_GAUGE_WIDTH * autoSizeRatio);
		// The ID doubles as a position code: onMeasure gives IDs below 400 the full size and all
		// others the small size.
		this.setId(instanceNumber);
		units = "%";
		currentStringValue = "0";
		init();
	}

	private void init() {
		//  get the metrics from the Activity
		screenDensity = MainActivity.screenMetrics.density;
		initDrawingTools();
	}

	private void initDrawingTools() {
		// All geometry is in unit-square coordinates because onDraw scales the canvas by the
		// view's width and height.
		rimRect = new RectF(0f, 0f, 1.0f, 1.0f);

		// the linear gradient is a bit skewed
		rimPaint = new Paint();
		rimPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		rimPaint.setShader(new LinearGradient(0.2f, 0.0f, 0.6f, 1.0f,
				Color.rgb(240, 245, 240),
				Color.rgb(0, 1, 0),
				Shader.TileMode.CLAMP));

		rimCirclePaint = new Paint();
		rimCirclePaint.setAntiAlias(true);
		rimCirclePaint.setStyle(Paint.Style.STROKE);
		rimCirclePaint.setColor(Color.argb(0x7f, 0xff, 0xff, 0xff));
		rimCirclePaint.setStrokeWidth(0.01f);

		rimInnerCirclePaint = new Paint(rimCirclePaint); //Inner stroke is thicker
		rimInnerCirclePaint.setStrokeWidth(0.02f);

		float rimSize = 0.03f;
		faceRect = new RectF();
		// The face is inset 0.03 on every side, spanning 0.03 to 0.97 with a width of 0.94, so the
		// gradients below use a radius of 0.47.
		faceRect.set(rimRect.left + rimSize, rimRect.top + rimSize,
				rimRect.right - rimSize, rimRect.bottom - rimSize);
		faceHighlightPaint = new Paint();
		faceHighlightPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		faceHighlightPaint.setShader(new RadialGradient(0.5f, 0.5f, faceRect.width() / 2.0f,
				new int[] {
				0x00000000,
				0x7f000500,
				0x7fffffff},
				null, Shader.TileMode.MIRROR));

		rimShadowPaint = new Paint();
		rimShadowPaint.setShader(new RadialGradient(0.5f, 0.5f, faceRect.width() / 2.0f,
				new int[] {
						0x00000000,
						0x00000500,
						0x50000500},
				new float[] { 0.96f, 0.96f, 0.99f },
				Shader.TileMode.MIRROR));
		rimShadowPaint.setStyle(Paint.Style.FILL);

		// init the various drawing tools
		titlePaint = new Paint();
		titlePaint.setColor(0x7fffffff);
		titlePaint.setAntiAlias(true);
		titlePaint.setTypeface(MainActivity.lcdFont);
		titlePaint.setTextAlign(Paint.Align.LEFT);
		// This size and the 0.5 value size are fractions of the view height once the canvas is
		// scaled.
		titlePaint.setTextSize(0.2f); //Relative to the scaled canvas

		titlePaint.setTextScaleX(0.8f);
		titlePaint.setLinearText(true);

		valuePaint = new Paint(titlePaint);
		valuePaint.setColor(0x9f9fffff);

		valuePaint.setTextSize(0.5f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		int width = getWidth();
		int height = getHeight();
		canvas.scale(width, height);

		String showTitle;
		
		if (currentAID != -1) {
			
			// Names longer than 12 characters become their first 10 plus "...", so a 13-character
			// name still shows 13 characters.
			if (attributes.name.length() > 12) {
				showTitle = attributes.name.substring(0, 10).concat("...");
			} else {
				showTitle = attributes.name;
			}
			
			float roundRadius = 0.1f;
			// Scales the vertical radius by width/height so the unit-scaled canvas still draws
			// round corners.
			float aspectResolution = width*roundRadius/height;
			canvas.drawRoundRect(rimRect, roundRadius, aspectResolution, rimCirclePaint); //Outer rim
			canvas.drawRoundRect(faceRect, roundRadius,  aspectResolution, rimInnerCirclePaint); //Inner rim border
			// On API 15 and below, text is drawn directly at the unit-scale sizes.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				// draw the title (user-chosen text)
				canvas.drawText(showTitle, 0.075f, 0.3f, titlePaint);
				
				// draw the units (rpm, psi, etc.)
				canvas.drawText(units, 0.075f, 0.9f, titlePaint);
				
				// draw the value
				canvas.drawText(currentStringValue, 0.05f, 0.7f, valuePaint);
				
			} else {
			//Fonts smaller than 1.0f are drawn with a temporarily enlarged size on a correspondingly shrunk canvas
				float titleSize = titlePaint.getTextSize();
				float valueSize = valuePaint.getTextSize();
				if (titleSize < 1.0f) {
				// This scales up the font so that it's larger than 1.0.
				// The font is then drawn as normal, but
				// scaled proportionately smaller before we leave this block
					float titleBoost = 8.0f/titleSize;
					canvas.save();
					canvas.scale(1.0f/titleBoost, 1.0f/titleBoost);
					titlePaint.setTextSize(titleSize * titleBoost);
					float titleOffsetX = 0.075f*titleBoost;
					canvas.drawText(showTitle, titleOffsetX, 0.3f*titleBoost, titlePaint);
					canvas.drawText(units, titleOffsetX, 0.9f*titleBoost, titlePaint);
					canvas.restore();
					// Restoring the size lets the next frame compute the same boost instead of
					// compounding it.
					titlePaint.setTextSize(titleSize); //Restore to previous size
				} else {
					canvas.drawText(showTitle, 0.075f, 0.3f, titlePaint);
					canvas.drawText(units, 0.075f, 0.9f, titlePaint);
				}
				
				if (valueSize < 1.0f) {
					// For the value, 8/0.5 gives 16, so the text is drawn at size 8 at (0.8,
					// 11.2).
					float valueBoost = 8.0f/valueSize;
					canvas.save();
					canvas.scale(1.0f/valueBoost, 1.0f/valueBoost);
					valuePaint.setTextSize(valueSize * valueBoost);
					canvas.drawText(currentStringValue, 0.05f * valueBoost, 0.7f * valueBoost, valuePaint);
					canvas.restore();
					valuePaint.setTextSize(valueSize); //Restore to previous size
				} else {
					canvas.drawText(currentStringValue, 0.05f, 0.7f, valuePaint);
				}
			}
		} else {
			// An unassigned gauge draws nothing unless the drawer is open, so its drop-target
			// outline appears only then.
			if (DashboardLayout.drawerIsOpen) {
				// we have a gauge that is not active. 
				// draw an outline so the user can drop a
				// data stream onto this gauge.
				
				Paint forRim;
				forRim = new Paint(rimCirclePaint);
				forRim.setColor(Color.argb(0x7f, 0xff, 0xff, 0xff));

				float roundRadius = 0.05f;
				float aspectResolution = width*roundRadius/height;
				canvas.drawRoundRect(rimRect, roundRadius, aspectResolution, forRim);

				// The layout sets this while a dragged icon is over this gauge, and the radial
				// highlight is drawn on top of the outline.
				if (faceHighlight) {
					float roundRadius2 = 0.05f;
					float aspectResolution2 = width*roundRadius2/height;
					canvas.drawRoundRect(rimRect, roundRadius2, aspectResolution2, faceHighlightPaint);
				}
			}
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int scaledDigitalWidth = DIGITAL_GAUGE_WIDTH;
		int scaledDigitalHeight = DIGITAL_GAUGE_HEIGHT;
		// Measure specs are ignored, and the size depends only on the static dimensions and this
		// gauge's ID.
		if (thisPosition < 400) {
			setMeasuredDimension(scaledDigitalWidth, scaledDigitalHeight);
		} else {
			setMeasuredDimension(SMALL_DIGITAL_GAUGE_WIDTH, SMALL_DIGITAL_GAUGE_HEIGHT);
		}
	}

	/**
	 * Does not invalidate, so the new text shows on the next redraw requested elsewhere.
	 */
	public void setCurrentValue(float current, String currentString) {
		currentValue = current;
		currentStringValue = currentString;
	}

	public void setAID(int AID) {
		// Resets to the unassigned defaults first, so -1 or an AID not found among the sensors
		// leaves the gauge blank.
		currentAID = -1;
		minValue = 0;
		maxValue = 100;
		units = "%";
		if (AID != -1) {
			ArrayList<QuadAttribute> attr = MainActivity.theCurrentVehicle.getSensors(ourContext);
			for (int index = 0; index < attr.size(); index++) {
				QuadAttribute attrThis = attr.get(index);
				// The first matching sensor wins, and a null unit is shown as a blank space.
				if (attrThis.aid.intValue() == AID) {
					currentAID = AID;
					attributes = attrThis;
					minValue = attrThis.minValue;
					maxValue = attrThis.maxValue;
					if (attrThis.unit != null) units = attrThis.unit; else units = " ";
					break;
				}
			}
		}
	}
	
}
