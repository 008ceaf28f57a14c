/*
 * Draws a vertical slider, a knob bitmap over a coloured track, and lets the user drag the knob to
 * pick a value. Three nested ranges drive it: the display range maps values onto the track height,
 * the slider range clamps the selection, and the warning values bound a green band with red beyond
 * it. The setters adjust one another so the ranges stay nested. onMeasure must size the rects
 * before drawing or touch handling can place the knob. Only a finger that starts on the knob can
 * move it, and each move reports the new value to the listener.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class EqualizerKnobView extends View {

	/**
	 * Called only when a drag moves the knob, with the value after clamping; setSelectedValue does
	 * not call it.
	 */
	public interface OnSelectedValueChangedListener {
		public void onSelectedValueChanged(EqualizerKnobView view, float selectedValue);
	}

	private OnSelectedValueChangedListener mSelectedValueChangedListener;
	
	private Bitmap mBackground = null;
	private Bitmap mKnob = null;
	private Rect mBackgroundRect = null;
	private Rect mMeasuredRect = null;
	/**
	 * Half the knob height. The track is inset by this much at the top and bottom so the knob's
	 * centre, not its edge, reaches each end.
	 */
	private int mSpace = 0;
	private Paint mBackgroundPaint;
	private Paint mInRangePaint;
	private Paint mOutOfRangePaint;
	
	private float mMinDisplayValue = 0.0f;
	private float mMaxDisplayValue = 0.0f;
	private float mMinSliderValue = 0.0f;
	private float mMaxSliderValue = 0.0f;
	private float mLowWarningValue = 0.0f;
	private float mHighWarningValue = 0.0f;
	private float mSelectedValue = 0.0f;
	
	/**
	 * Id of the pointer dragging the knob, or -1 when no pointer is.
	 */
	private int mPointerId = -1;
	
	public EqualizerKnobView(Context context) {
		super(context);
		init(context);
	}
	
	public EqualizerKnobView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public EqualizerKnobView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public void setOnSelectedValueChangedListener(OnSelectedValueChangedListener listener) {
		mSelectedValueChangedListener = listener;
	}

	/**
	 * Each range setter moves its neighbours so the low side keeps minDisplay <= minSlider <=
	 * lowWarning and the high side keeps highWarning <= maxSlider <= maxDisplay. For example,
	 * raising minDisplay to 10 while minSlider is 0 lifts minSlider to 10.
	 */
	public void setMinDisplayValue(float minDisplayValue) {
		if (mMinSliderValue < minDisplayValue) {
			mMinSliderValue = minDisplayValue;
		}
		if (mLowWarningValue < minDisplayValue) {
			mLowWarningValue = minDisplayValue;
		}
		mMinDisplayValue = minDisplayValue;
		invalidate();
	}
	
	public void setMaxDisplayValue(float maxDisplayValue) {
		if (mMaxSliderValue > maxDisplayValue) {
			mMaxSliderValue = maxDisplayValue;
		}
		if (mHighWarningValue > maxDisplayValue) {
			mHighWarningValue = maxDisplayValue;
		}
		mMaxDisplayValue = maxDisplayValue;
		invalidate();
	}
	
	public void setMinSliderValue(float minSliderValue) {
		if (mMinDisplayValue > minSliderValue) {
			mMinDisplayValue = minSliderValue;
		}
		if (mLowWarningValue < minSliderValue) {
			mLowWarningValue = minSliderValue;
		}
		mMinSliderValue = minSliderValue;
		invalidate();
	}
	
	public void setMaxSliderValue(float maxSliderValue) {
		if (mMaxDisplayValue < maxSliderValue) {
			mMaxDisplayValue = maxSliderValue;
		}
		if (mHighWarningValue > maxSliderValue) {
			mHighWarningValue = maxSliderValue;
		}
		mMaxSliderValue = maxSliderValue;
		invalidate();
	}
	
	public void setLowWarningValue(float lowWarningValue) {
		if (mMinSliderValue > lowWarningValue) {
			mMinSliderValue = lowWarningValue;
		}
		if (mMinDisplayValue > lowWarningValue) {
			mMinDisplayValue = lowWarningValue;
		}
		mLowWarningValue = lowWarningValue;
		invalidate();
	}
	
	public void setHighWarningValue(float highWarningValue) {
		if (mMaxSliderValue < highWarningValue) {
			mMaxSliderValue = highWarningValue;
		}
		if (mMaxDisplayValue < highWarningValue) {
			mMaxDisplayValue = highWarningValue;
		}
		mHighWarningValue = highWarningValue;
		invalidate();
	}
	
	/**
	 * Clamps to the slider range, checking the maximum first. With a range of 0..100, 150 becomes
	 * 100 and -5 becomes 0. The selected value is not clamped again if the slider range changes
	 * later.
	 */
	public void setSelectedValue(float selectedValue) {
		if (selectedValue > mMaxSliderValue) {
			selectedValue = mMaxSliderValue;
		}
		if (selectedValue < mMinSliderValue) {
			selectedValue = mMinSliderValue;
		}
		mSelectedValue = selectedValue;
		invalidate();
	}
	
	private void init(Context context) {
		mMinDisplayValue = 0.0f;
		mMaxDisplayValue = 100.0f;
		mMinSliderValue = 0.0f;
		mMaxSliderValue = 100.0f;
		mLowWarningValue = 0.0f;
		// Both warning values start at 0, so until they are set the green band is empty and red
		// fills the whole track.
		mHighWarningValue = 0.0f;
		mSelectedValue = 0.0f;
		mBackgroundRect = new Rect(0, 0, 0, 0);
		mMeasuredRect =  new Rect(0, 0, 0, 0);

		Resources resources = context.getResources();
		mBackground = BitmapFactory.decodeResource(resources, R.drawable.bar);
		mKnob = BitmapFactory.decodeResource(resources, R.drawable.slider);
		mSpace = mKnob.getHeight() / 2;

		mInRangePaint = new Paint();
		mInRangePaint.setColor(Color.GREEN);
		mInRangePaint.setStyle(Style.FILL);
		mOutOfRangePaint = new Paint();
		mOutOfRangePaint.setColor(Color.RED);
		mOutOfRangePaint.setStyle(Style.FILL);
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(Color.parseColor("#7D7D7D"));
		mBackgroundPaint.setStyle(Style.FILL);
	}
	
	private void moveToTouchAtPoint(int x, int y) {
		float height = mMeasuredRect.height();

		// Only y matters here. With a 220-pixel view and a 20-pixel knob, mSpace is 10 and the
		// track height is 200, so y=10 gives 1.0, y=210 gives 0 and y=110 gives 0.5. On a 0..100
		// display range that is 50, before clamping to the slider range.
		float percent = ((height - (y - mSpace))/height);
		setSelectedValue(mMinDisplayValue + percent * (mMaxDisplayValue - mMinDisplayValue));
		
		if (mSelectedValueChangedListener != null) {
			mSelectedValueChangedListener.onSelectedValueChanged(this, mSelectedValue);
		}
	}
	
	private boolean respondsToTouchAtPoint(int x, int y) {
		float height = mMeasuredRect.height();

		// Rebuilds the knob's rect the same way onDraw places it, then grows it by 5 pixels on
		// every side so a touch just off the bitmap still grabs the knob.
		float percent = ((mSelectedValue - mMinDisplayValue)/(mMaxDisplayValue - mMinDisplayValue));
		int  left = mMeasuredRect.width()/2 - mKnob.getWidth()/2;
		int  top = (int)(height * (1  - percent));
		int  right = left  + mKnob.getWidth() ;
	    int  bottom = top + mKnob.getHeight();
		Rect rect = new Rect(left, top, right, bottom);
		
		rect.inset(-5, -5);
		if  (rect.contains(x, y)) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int height = mMeasuredRect.height();
		
		// Layers go down in this order: grey fill, warning colours, the bar bitmap stretched over
		// the whole view, then the knob, so each later layer covers the earlier ones.
		canvas.drawRect(mBackgroundRect, mBackgroundPaint);

		// in range and background
		int  top = (int)(height * (1.0f - ((mHighWarningValue - mMinDisplayValue)/(mMaxDisplayValue - mMinDisplayValue))));
		// Warning values become track offsets the same way as the knob, with higher values nearer
		// the top. Green spans from the high warning to the low warning, and red fills above the
		// high warning and below the low one.
		int  bottom = (int)(height * (1.0f - ((mLowWarningValue - mMinDisplayValue)/(mMaxDisplayValue - mMinDisplayValue))));

		canvas.drawRect(0, mSpace + top, mMeasuredRect.width(), mSpace + bottom, mInRangePaint);
		canvas.drawRect(0, mSpace + bottom, mMeasuredRect.width(), mSpace + height, mOutOfRangePaint);
		canvas.drawRect(0, mSpace, mMeasuredRect.width(), mSpace + top, mOutOfRangePaint);
		canvas.drawBitmap(mBackground, null, mBackgroundRect, null);
		
		// the knob
		float percent = ((mSelectedValue - mMinDisplayValue)/(mMaxDisplayValue - mMinDisplayValue));
		int  left = mMeasuredRect.width()/2 - mKnob.getWidth()/2;
		// The knob's top edge sits at the value's track offset. With the mSpace inset, its centre
		// lands on the same point that moveToTouchAtPoint maps back to this value.
		top = (int)(height * (1  - percent));
		canvas.drawBitmap(mKnob, left, top, null);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;

		int pointerIndex = event.getActionIndex();
		int action = event.getActionMasked();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// A new gesture starts with no knob grab. The knob is grabbed only if the first
				// finger lands on it, and the parent is then asked not to intercept, so a
				// scrolling container cannot take over the drag.
				mPointerId = -1;
				int downPointerId = event.getPointerId(0);
				int downX = (int)event.getX(0);
				int downY = (int)event.getY(0);
				if (respondsToTouchAtPoint(downX, downY)) {
					mPointerId = downPointerId;
					this.getParent().requestDisallowInterceptTouchEvent(true);
				}
				invalidate();
				handled = true;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A later finger landing on the knob takes over tracking from any earlier one.
				int pointerDownPointerId = event.getPointerId(pointerIndex);
				int x = (int)event.getX(pointerIndex);
				int y = (int)event.getY(pointerIndex);
				if (respondsToTouchAtPoint(x, y)) {
					mPointerId = pointerDownPointerId;
					this.getParent().requestDisallowInterceptTouchEvent(true);
				}
				invalidate();
				handled = true;
				break;
			case MotionEvent.ACTION_MOVE:
				int pointerCount = event.getPointerCount();
				// Only the tracked pointer moves the knob; other fingers are ignored.
				for (int i = 0; i < pointerCount; i++) {
					int pointerId = event.getPointerId(i);
					if (mPointerId == pointerId) {
						int moveX = (int)event.getX(i);
						int moveY = (int)event.getY(i);
						moveToTouchAtPoint(moveX, moveY);
					}
				}
				invalidate();
				handled = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				int pointerId = event.getPointerId(pointerIndex);
				// Lifting the tracked finger releases the knob and lets the parent intercept
				// again; lifting any other finger changes nothing.
				if (mPointerId == pointerId) {
					mPointerId = -1;
					this.getParent().requestDisallowInterceptTouchEvent(false);
				}
				invalidate();
				handled = true;
				break;
			case MotionEvent.ACTION_UP:
				mPointerId = -1;
				this.getParent().requestDisallowInterceptTouchEvent(false);
				invalidate();
				handled = true;
				break;
			case MotionEvent.ACTION_CANCEL:
				handled = true;
				break;
		}
		
		// The actions listed above count as handled; any other action is handled only if the base
		// View handles it.
		return super.onTouchEvent(event) || handled;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The background covers the full view, while the track rect is inset by mSpace at the top
		// and bottom. That inset height is what all the value-to-position calculations use.
		mBackgroundRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		mMeasuredRect.set(0, mSpace, getMeasuredWidth(), getMeasuredHeight() - mSpace);
	}

}
