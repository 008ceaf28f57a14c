package com.brivavex.iQuad;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class HorizontialListView extends AdapterView<ListAdapter> {

	// Adapter associated with this view
	private ListAdapter mAdapter;
	private DataSetObserver mAdapterObserver = new DataSetObserver() {
		public void onInvalidated() {
			fillList();
			requestLayout();
		}

		public void onChanged() {
			fillList();
			requestLayout();
		}
	};

	private boolean mDataChanged = false;
	private int mContentWidth = 0;
	private float mLastTouchX;
	private int mTouchSlop;

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if ( mAdapter != null ) {
			mAdapter.unregisterDataSetObserver(mAdapterObserver);
		}

		mAdapter = adapter;

		if ( mAdapter != null ) {
			mAdapter.registerDataSetObserver(mAdapterObserver);
		}
		// the cells are made on the next measure: DashboardLayout sets the adapter before its data is ready
		mDataChanged = true;
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/** Rebuild the row of cells from the adapter; a long press on a cell goes to the OnItemLongClickListener */
	private void fillList() {
		mDataChanged = false;
		removeAllViewsInLayout();
		if ( mAdapter != null ) {
			for ( int i = 0; i < mAdapter.getCount(); i++ ) {
				final int position = i;
				View child = mAdapter.getView(i, null, this);
				child.setOnLongClickListener(new OnLongClickListener() {
					public boolean onLongClick(View v) {
						OnItemLongClickListener listener = getOnItemLongClickListener();
						if ( listener == null ) {
							return false;
						}
						// the finger now drags the cell's icon: stop scrolling the row
						requestDisallowInterceptTouchEvent(true);
						return listener.onItemLongClick(HorizontialListView.this, v, position, mAdapter.getItemId(position));
					}
				});
				LayoutParams params = child.getLayoutParams();
				if ( params == null ) {
					params = generateDefaultLayoutParams();
				}
				addViewInLayout(child, -1, params, true);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if ( mDataChanged ) {
			fillList();
		}
		int width = 0;
		int height = 0;
		for ( int i = 0; i < getChildCount(); i++ ) {
			View child = getChildAt(i);
			measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
			width += child.getMeasuredWidth();
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int childLeft = 0;
		for ( int i = 0; i < getChildCount(); i++ ) {
			View child = getChildAt(i);
			child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
			childLeft += child.getMeasuredWidth();
		}
		mContentWidth = childLeft;
		scrollRow(0);
	}

	/** Scroll the row, keeping it within its cells */
	private void scrollRow(int x) {
		int newX = Math.min(getScrollX() + x, mContentWidth - getWidth());
		scrollTo(Math.max(newX, 0), 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if ( ev.getAction() == MotionEvent.ACTION_DOWN ) {
			mLastTouchX = ev.getX();
		}
		// a horizontal drag scrolls the row instead of going to the cell
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mLastTouchX) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if ( ev.getAction() == MotionEvent.ACTION_MOVE ) {
			scrollRow((int) (mLastTouchX - ev.getX()));
		}
		mLastTouchX = ev.getX();
		return true;
	}
}
