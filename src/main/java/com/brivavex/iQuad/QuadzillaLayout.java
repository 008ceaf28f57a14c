/*
 * A `FrameLayout` subclass that exposes hooks for turbo and warning state, drawer events, icon
 * dragging and gauge values. In this class every hook returns without acting, and `aidIsActive`
 * answers false for every aid. Callers can invoke them in any order with no visible effect.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class QuadzillaLayout extends FrameLayout {

	public QuadzillaLayout(Context context) {
		super(context);
	}

	public void turboOn()
	{
		
	}
	
	public void turboOff()
	{
		
	}
	
	public void turnWarningOn()
	{
		
	}
	public void turnWarningOff()
	{
			
	}
	public void drawerOpened()
	{
		
	}
	public void drawerClosed()
	{

	}
	
	public void dragIconStop(int aid)
	{
		
	}
	
	public void dragIconMotion(MotionEvent event)
	{
		
	}
	
	public void setCurrentValue(int aid, float value, String strValue)
	{
		
	}
	
	public boolean aidIsActive(int aid)
	{
		return false;
	}
	
	public void zeroAllGauges()
	{
		
	}
	
	public void closeAllGauges()
	{
		
	}
	
	public void updateDisplay()
	{
		
	}
	
	private void closeGauge(View dbv)
	{
		
	}
}
