/*
 * Lays out every adapter item side by side in one horizontal LinearLayout inside a scroll view,
 * with no view recycling. setAdapter, and every change or invalidation the adapter reports,
 * rebuilds all children from scratch by calling getView with no convertView.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class SimpleHorizontalListView extends HorizontalScrollView{

	// Adapter associated with this view
	private Adapter mAdapter;
	private AdapterObserver mAdapterObserver = new AdapterObserver();
	/**
	 * Field initializers run after the superclass constructor, so getContext() already returns the
	 * context here.
	 */
	private LinearLayout mLinearLayout = new LinearLayout(getContext());
	
	public SimpleHorizontalListView(Context context) {
		this(context, null);
	}

	public SimpleHorizontalListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SimpleHorizontalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The linear layout is the scroll view's single child, and items go into it rather than
		// into this view.
		addView(mLinearLayout);
	}
	
	/** Returns the adapter associated with this view */
	public Adapter getAdapter() {
		return mAdapter;
	}

	/** Set the adapter associated with this view */
	public void setAdapter(Adapter adapter) {
		// The old adapter is unregistered first so its later changes no longer rebuild this view.
		if ( mAdapter != null ) {
			mAdapter.unregisterDataSetObserver(mAdapterObserver);
		}

		mAdapter = adapter;

		updateLinearLayout();

		if ( mAdapter != null ) {
			mAdapter.registerDataSetObserver(mAdapterObserver);
		}
	}

	/** The adapter has changed, update the LinearLayout accordingly */
	private void updateLinearLayout() {
		// Clearing first keeps a null or empty adapter from leaving old items behind.
		mLinearLayout.removeAllViews();
		if ( mAdapter == null ) {
			return;
		}
		for ( int i = 0; i < mAdapter.getCount(); i++ ) {
			View v = mAdapter.getView(i, null, mLinearLayout);
			mLinearLayout.addView(v);
		}
	}

	/** Observe the changes on the associated adapter */
	private class AdapterObserver extends DataSetObserver {
		public void onInvalidated() {
			updateLinearLayout();
		}

		public void onChanged() {
			updateLinearLayout();
		}
	}
}
