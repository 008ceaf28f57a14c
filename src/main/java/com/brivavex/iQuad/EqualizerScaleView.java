/*
 * Draws a vertical equalizer scale of eleven horizontal ticks, evenly spaced from mMax at the top
 * to mMin at the bottom, alternating between full width and right-half width. The setters store
 * the range, the highlighted value and the labeling flag, keep the per-tick value step in sync,
 * and request a redraw. onDraw reads that state together with the bounds recorded in onMeasure. A
 * tick whose rounded value equals the highlight is painted green, and when labeling is on, every
 * second tick below the top gets a right-aligned number.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class EqualizerScaleView extends View
{
    /**
     * Fraction of both the value range and the height between adjacent ticks, giving ten intervals
     * and eleven ticks.
     */
    private static final float SPACE = 0.1f;
    private static final float LINE_WIDTH = 2.0f;
    private static final float LABEL_HEIGHT = 16.0f;

    private float mMin = 0;
    private float mMax = 0;
    private float mHighlight = 0;
    private boolean mIsLabeled = false;
    private float mIncrement = 0;

    private Rect mRect = null;
    private Paint mPaint = null;
    private Paint mHighlightPaint = null;
    private Paint mTextPaint = null;

    public EqualizerScaleView(Context context)
    {
        super(context);
        init(context);
    }

    public EqualizerScaleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public EqualizerScaleView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setMin(float min)
    {
        mMin = min;

        // Calculate the increment based on number of tick marks.
        mIncrement = (mMax - mMin) * SPACE;

        invalidate();
    }

    public void setMax(float max)
    {
        mMax = max;

        // Calculate the increment based on number of tick marks.
        mIncrement = (mMax - mMin) * SPACE;

        invalidate();
    }

    public void setHighlight(float highlight)
    {
        mHighlight = highlight;
        invalidate();
    }

    public void setIsLabeled(boolean isLabeled)
    {
        mIsLabeled = isLabeled;
        invalidate();
    }

    private void init(Context context)
    {
        mMin = 0;
        mMax = 100;
        mIncrement = (mMax - mMin) * SPACE;

        mHighlight = 0;
        mIsLabeled = false;

        mRect = new Rect(0, 0, 0, 0);

        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);

        mHighlightPaint = new Paint();
        mHighlightPaint.setColor(Color.GREEN);
        mHighlightPaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        mTextPaint.setTypeface(MainActivity.lcdFont);

        Resources resources = context.getResources();
        mTextPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.scale_font_size));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Get width and increment
        final float width = mRect.width();
        final float halfWidth = width / 2;
        // Pixel gap between ticks; the value step between ticks is mIncrement, which is kept
        // separately.
        final float increment = mRect.height() * SPACE;

        float left;
        float top;
        float bottom;

        for (int i = 0; i < 11; i++)
        {
            left = (i % 2 == 0) ? 0 : halfWidth;
            // The last tick is lifted by its own thickness so that it stays inside the view
            // instead of starting at the bottom edge.
            top = (i * increment) - ((i == 10) ? LINE_WIDTH : 0);
            bottom = top + LINE_WIDTH;

            // Tick values count down from mMax; with a range of 0 to 100, tick 3 is 70, so
            // setHighlight(70) colours it green. Because the rounded value is compared exactly, a
            // non-whole highlight never matches.
            if (Math.round(mMax - (mIncrement * i)) == mHighlight)
            {
                canvas.drawRect(left, top, width, bottom, mHighlightPaint);
            }
            else
            {
                canvas.drawRect(left, top, width, bottom, mPaint);
            }

            // Only odd i qualify, and each one labels the following tick, so ticks 2, 4 and so on
            // up to 10 are labeled and the top tick never is.
            if (mIsLabeled &&
                ((i + 1) % 2 == 0))
            {
                String value = String.format("%d", Math.round(mMax - (mIncrement * (i + 1))));
                final float textLeft = width - (LINE_WIDTH * 2);
                // The baseline sits four pixels above tick i+1; for example, i=1 on a range of 0
                // to 100 draws "80" just over tick 2.
                final float textTop = (increment * (i + 1)) - (LINE_WIDTH * 2);
                canvas.drawText(value, 0, value.length(),
                    textLeft,
                    textTop,
                    mTextPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // onDraw takes its width and tick spacing from these measured bounds.
            mRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
}
