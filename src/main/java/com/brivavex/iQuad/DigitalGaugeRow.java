/*
 * Draws a translucent black rounded panel that backs three digital gauges, either side by side at
 * full or small size, or stacked at small size. Its measured size comes from DigitalGaugeView's
 * static dimensions, so it follows whatever the most recently constructed gauge computed.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class DigitalGaugeRow extends View {
	
	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = 3;
	public static final int SMALL_HORIZONTAL = 2;
	
	int rowConfiguration = HORIZONTAL;

	public DigitalGaugeRow(Context context, int rowConf) {
		super(context);
		rowConfiguration = rowConf;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		canvas.scale(width, height);

		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(0x7f000000);
		p.setStrokeWidth(0.005f);
		p.setAntiAlias(true);

		RectF faceRect = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
		float roundRadius = 0.05f;
		// The vertical corner radius is scaled by width/height so corners stay round on the
		// unit-scaled canvas. For example, 600x130 gives 0.05*600 = 30 px across and 0.2308*130 ≈
		// 30 px down.
		float aspectResolution = width*roundRadius/height;
		canvas.drawRoundRect(faceRect, roundRadius, aspectResolution, p);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int scaledDigitalWidth = DigitalGaugeView.DIGITAL_GAUGE_WIDTH;
		int digitalPadding = DigitalGaugeView.DIGITAL_GAUGE_PADDING;
		int scaledDigitalHeight = DigitalGaugeView.DIGITAL_GAUGE_HEIGHT;
		// Measure specs are ignored. Any value other than HORIZONTAL or VERTICAL falls to the
		// small horizontal case. For example, width 194 and padding 6 make HORIZONTAL measure 600
		// wide.
		if (rowConfiguration == HORIZONTAL) {
			// just three gauges horizontally
			setMeasuredDimension((scaledDigitalWidth + digitalPadding) * 3, scaledDigitalHeight);
		} else if (rowConfiguration == VERTICAL) {
			// three gauges vertically
			setMeasuredDimension(DigitalGaugeView.SMALL_DIGITAL_GAUGE_WIDTH, (DigitalGaugeView.SMALL_DIGITAL_GAUGE_HEIGHT + digitalPadding) * 3);
		} else {
			// just three gauges horizontally
			setMeasuredDimension((DigitalGaugeView.SMALL_DIGITAL_GAUGE_WIDTH + digitalPadding) * 3, DigitalGaugeView.SMALL_DIGITAL_GAUGE_HEIGHT);
		}
	}


}
