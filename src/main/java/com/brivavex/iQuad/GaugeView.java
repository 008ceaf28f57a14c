package com.brivavex.iQuad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.brivavex.iQuad.vehicle.QuadAttribute;

import java.util.ArrayList;

public class GaugeView extends View {

	private float currentValue = 0;
	
	public int currentAID = -1;
	
	private QuadAttribute attributes;

	// The range of values we're trying to display.
	private float minValue = 0;
	private float maxValue = 100;

	// The scale sweeps 270 degrees clockwise, starting at the bottom left
	private static final float SCALE_START_ANGLE = 135.0f;
	private static final float SCALE_SWEEP_ANGLE = 270.0f;
	private static final int SCALE_DIVISIONS = 10;

	// Size relative to the screen height: the centre gauge (90) is the large one
	private static final float LARGE_GAUGE_RATIO = 0.6f;
	private static final float SMALL_GAUGE_RATIO = 0.35f;

	private int powerLevel = 0;
	public int powerLevelMax = 0;
	private String currentGear;
	
	private String units;
	private String currentStringValue;

	private RectF rimRect;
	private RectF faceRect;
	private Paint faceHighlightPaint;

	private Paint rimCirclePaint;
	private Paint rimInnerCirclePaint;

	private Paint scalePaint;
	private RectF scaleRect;

	private Paint handPaint;
	private Path handPath;

	private Paint powerOnPaint;
	private Paint powerOffPaint;

	private Paint titlePaint;
	private Paint valuePaint;
	
	private Context ourContext;
	private int thisPosition;
	public boolean faceHighlight = false;

	public GaugeView(Context context, int instanceNumber) {
		super(context);
		ourContext = context;
		thisPosition = instanceNumber;
		this.setId(instanceNumber);
		units = "%";
		currentStringValue = "0";
		currentGear = "";
		initDrawingTools();
	}

	private void initDrawingTools() {
		rimRect = new RectF(0f, 0f, 1.0f, 1.0f);

		rimCirclePaint = new Paint();
		rimCirclePaint.setAntiAlias(true);
		rimCirclePaint.setStyle(Paint.Style.STROKE);
		rimCirclePaint.setColor(Color.argb(0x7f, 0xff, 0xff, 0xff));
		rimCirclePaint.setStrokeWidth(0.01f);

		rimInnerCirclePaint = new Paint(rimCirclePaint); //Inner stroke is thicker
		rimInnerCirclePaint.setStrokeWidth(0.02f);

		float rimSize = 0.03f;
		faceRect = new RectF(rimRect.left + rimSize, rimRect.top + rimSize,
				rimRect.right - rimSize, rimRect.bottom - rimSize);
		faceHighlightPaint = new Paint();
		faceHighlightPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		faceHighlightPaint.setShader(new RadialGradient(0.5f, 0.5f, faceRect.width() / 2.0f,
				new int[] {
				0x00000000,
				0x7f000500,
				0x7fffffff},
				null, Shader.TileMode.MIRROR));

		float scalePosition = 0.08f;
		scaleRect = new RectF(faceRect.left + scalePosition, faceRect.top + scalePosition,
				faceRect.right - scalePosition, faceRect.bottom - scalePosition);

		scalePaint = new Paint();
		scalePaint.setStyle(Paint.Style.STROKE);
		scalePaint.setColor(0x9f9fffff);
		scalePaint.setStrokeWidth(0.005f);
		scalePaint.setAntiAlias(true);

		handPaint = new Paint();
		handPaint.setAntiAlias(true);
		handPaint.setColor(0xffff4020);
		handPaint.setStyle(Paint.Style.FILL);

		// the needle points straight up; onDraw rotates it
		handPath = new Path();
		handPath.moveTo(0.5f, 0.5f + 0.08f);
		handPath.lineTo(0.5f - 0.012f, 0.5f);
		handPath.lineTo(0.5f - 0.003f, scaleRect.top + 0.02f);
		handPath.lineTo(0.5f + 0.003f, scaleRect.top + 0.02f);
		handPath.lineTo(0.5f + 0.012f, 0.5f);
		handPath.lineTo(0.5f, 0.5f + 0.08f);

		powerOnPaint = new Paint();
		powerOnPaint.setAntiAlias(true);
		powerOnPaint.setColor(0xff40ff40);
		powerOnPaint.setStyle(Paint.Style.FILL);

		powerOffPaint = new Paint(powerOnPaint);
		powerOffPaint.setColor(0x3fffffff);

		// init the various drawing tools
		titlePaint = new Paint();
		titlePaint.setColor(0x7fffffff);
		titlePaint.setAntiAlias(true);
		titlePaint.setTypeface(MainActivity.lcdFont);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setTextSize(0.07f); //Relative to the scaled canvas
		titlePaint.setLinearText(true);

		valuePaint = new Paint(titlePaint);
		valuePaint.setColor(0x9f9fffff);
		valuePaint.setTextSize(0.15f);
	}

	// Fonts smaller than 1.0f are drawn with a temporarily enlarged size on a correspondingly shrunk canvas
	private void drawText(Canvas canvas, String text, float x, float y, Paint paint) {
		float size = paint.getTextSize();
		float boost = 8.0f/size;
		canvas.save();
		canvas.scale(1.0f/boost, 1.0f/boost);
		paint.setTextSize(size * boost);
		canvas.drawText(text, x * boost, y * boost, paint);
		canvas.restore();
		paint.setTextSize(size); //Restore to previous size
	}

	private float valueToAngle(float value) {
		if (value < minValue) value = minValue;
		if (value > maxValue) value = maxValue;
		return SCALE_START_ANGLE + (value - minValue) / (maxValue - minValue) * SCALE_SWEEP_ANGLE;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		int width = getWidth();
		int height = getHeight();
		canvas.scale(width, height);

		if (currentAID != -1) {

			String showTitle;
			if (attributes.name.length() > 12) {
				showTitle = attributes.name.substring(0, 10).concat("...");
			} else {
				showTitle = attributes.name;
			}

			canvas.drawOval(rimRect, rimCirclePaint); //Outer rim
			canvas.drawOval(faceRect, rimInnerCirclePaint); //Inner rim border

			// the scale: an arc from min to max with a labelled tick at each division
			canvas.drawArc(scaleRect, SCALE_START_ANGLE, SCALE_SWEEP_ANGLE, false, scalePaint);
			for (int i = 0; i <= SCALE_DIVISIONS; i++) {
				float tickValue = minValue + (maxValue - minValue) * i / SCALE_DIVISIONS;
				double angle = Math.toRadians(valueToAngle(tickValue));
				float cos = (float) Math.cos(angle);
				float sin = (float) Math.sin(angle);
				float radius = scaleRect.width() / 2.0f;
				canvas.drawLine(0.5f + radius * cos, 0.5f + radius * sin,
						0.5f + (radius - 0.04f) * cos, 0.5f + (radius - 0.04f) * sin, scalePaint);
				if (i % 2 == 0) {
					drawText(canvas, String.valueOf((int) tickValue),
							0.5f + (radius - 0.1f) * cos, 0.5f + (radius - 0.1f) * sin + 0.025f, titlePaint);
				}
			}

			// draw the title, the value and the units (rpm, psi, etc.)
			drawText(canvas, showTitle, 0.5f, 0.38f, titlePaint);
			drawText(canvas, currentStringValue, 0.5f, 0.64f, valuePaint);
			drawText(canvas, units, 0.5f, 0.76f, titlePaint);

			if (thisPosition == 90) {
				// power level: one segment per level above 0, lit up to the current level
				float segmentWidth = 0.3f / Math.max(powerLevelMax, 1);
				for (int i = 1; i <= powerLevelMax; i++) {
					float left = 0.35f + (i - 1) * segmentWidth;
					canvas.drawRect(left + 0.005f, 0.82f, left + segmentWidth - 0.005f, 0.85f,
							(i <= powerLevel) ? powerOnPaint : powerOffPaint);
				}
				drawText(canvas, "PL " + powerLevel, 0.42f, 0.92f, titlePaint);
				drawText(canvas, currentGear, 0.6f, 0.92f, titlePaint);
			}

			// the needle
			canvas.save();
			canvas.rotate(valueToAngle(currentValue) + 90.0f, 0.5f, 0.5f);
			canvas.drawPath(handPath, handPaint);
			canvas.restore();
			canvas.drawCircle(0.5f, 0.5f, 0.02f, handPaint);
		} else {
			if (DashboardLayout.drawerIsOpen) {
				// we have a gauge that is not active. 
				// draw an outline so the user can drop a
				// data stream onto this gauge.
				
				Paint forRim;
				forRim = new Paint(rimCirclePaint);
				forRim.setColor(Color.argb(0x7f, 0xff, 0xff, 0xff));
				canvas.drawOval(rimRect, forRim);

				if (faceHighlight) {
					canvas.drawOval(rimRect, faceHighlightPaint);
				}
			}
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int size;
		if (thisPosition == 90) {
			size = (int) (MainActivity.screenMetrics.heightPixels * LARGE_GAUGE_RATIO);
		} else {
			size = (int) (MainActivity.screenMetrics.heightPixels * SMALL_GAUGE_RATIO);
		}
		setMeasuredDimension(size, size);
	}

	public void setCurrentValue(float current, String currentString) {
		currentValue = current;
		currentStringValue = currentString;
	}

	public void updatePowerLevel(int level) {
		powerLevel = level;
	}

	public void updateCurrentGear(String gear) {
		currentGear = gear;
	}

	public void setAID(int AID) {
		currentAID = -1;
		minValue = 0;
		maxValue = 100;
		units = "%";
		if (AID != -1) {
			ArrayList<QuadAttribute> attr = MainActivity.theCurrentVehicle.getSensors(ourContext);
			for (int index = 0; index < attr.size(); index++) {
				QuadAttribute attrThis = attr.get(index);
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
