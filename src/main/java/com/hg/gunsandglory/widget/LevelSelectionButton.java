/*
 * Image button for level selection whose look follows its state through color filters on the
 * background drawable: a dark brownish tint plus a lock image when locked, a brightening filter
 * while pressed or focused, and no filter otherwise. On the first measure pass it rescales its
 * layout margins once for small screens and for the app-wide customScale. Its measured size is the
 * background's intrinsic size times customScale, whatever the measure specs ask. setStatus records
 * the locked flag that the touch and focus handlers read to restore the right tint when a press or
 * focus ends.
 */
package com.hg.gunsandglory.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.hg.gunsandglory.GunsAndGloryApp;

import jp.ixrono.gunsandglory.gp.R;

/**
 * Custom button for the level selection screen.
 * 
 * It handles the presentation when touched or focused and shows the
 * locked icon.
 * 
 *
 */
public class LevelSelectionButton extends ImageButton {
	
	public LevelSelectionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Guards the margin scaling so later measure passes do not multiply the already scaled margins
	 * again.
	 */
	protected boolean marginsCalculated = false;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// scale margins relative to a 480x320 reference screen
		if( !marginsCalculated ) {
			final DisplayMetrics dm = getResources().getDisplayMetrics();
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
			
			// Example: 480x320 px at density 1.5 gives xScale and yScale of about 0.667, so a 30
			// margin becomes 20. Once either axis is below 1, both axes are scaled, so an axis at
			// or above 1 may keep or grow its margins.
			final float xScale = (dm.widthPixels /(480.0f * dm.density));
			final float yScale = (dm.heightPixels /(320.0f * dm.density));
			
			if(xScale < 1 || yScale < 1) {
				params.leftMargin = (int) (params.leftMargin * xScale);
				params.rightMargin = (int) (params.rightMargin * xScale);
				params.topMargin = (int) (params.topMargin * yScale);
				params.bottomMargin = (int) (params.bottomMargin * yScale);
			}
			
			// Compound assignment on the int margins truncates, so a margin of 15 with customScale
			// 1.5 becomes 22.
			if(GunsAndGloryApp.customScale > 1.0f) {
				params.topMargin *= GunsAndGloryApp.customScale;
				params.bottomMargin *=+ GunsAndGloryApp.customScale;
				
				params.leftMargin *= GunsAndGloryApp.customScale;
				params.rightMargin *= GunsAndGloryApp.customScale;
			}
			
			// Re-applying the params requests a new layout, so the parent positions the button
			// with the adjusted margins.
			setLayoutParams(params);
			marginsCalculated = true;
		}
		
		int width = 0;
		int height = 0;
		
		// Without a background the button measures 0 by 0; a 64 px background with customScale 1.5
		// measures 96.
		Drawable d = getBackground();
		if(d != null) {
			width = Math.round(d.getIntrinsicWidth() * GunsAndGloryApp.customScale);
			height = Math.round(d.getIntrinsicHeight() * GunsAndGloryApp.customScale);
		}
		
		setMeasuredDimension(width, height);
	}
		
	protected boolean mLocked;
	
	public void setStatus(boolean locked) {		
		mLocked = locked;
		if( locked ) {
			// LightingColorFilter multiplies each channel by 30/255 and adds 198, 150 and 96,
			// which darkens the background toward brown.
			getBackground().setColorFilter(new LightingColorFilter(Color.rgb(30,30,30), Color.rgb(198,150,96)));
			setImageResource(R.drawable.lvl_locked);
		}
		else
			setImageDrawable(null);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Removes any tint left from locking, pressing or focus once the view leaves its window.
		Drawable bg = getBackground();
		if( bg != null) {
			bg.setColorFilter(null);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				// The white multiplier keeps each color and adding 75 per channel brightens the
				// pressed button.
				getBackground().setColorFilter(new LightingColorFilter(Color.WHITE, Color.rgb(75,75,75)));
				invalidate();
			break;
			
			case MotionEvent.ACTION_UP:
				// fallthrough
			case MotionEvent.ACTION_CANCEL:
				// Release and cancel both return to the resting look, which is the locked tint or
				// no filter.
				if( mLocked )
					getBackground().setColorFilter(new LightingColorFilter(Color.rgb(30,30,30), Color.rgb(198,150,96)));
				else
					getBackground().setColorFilter(null);
				invalidate();
			break;
		}
		// The superclass still handles click dispatch; the filter changes above only alter
		// drawing.
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onFocusChanged (boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		
		Drawable background = getBackground();
		if( background != null ) {
			// Focus uses the same highlight as a press, and losing focus restores the same resting
			// look as a release.
			if( focused )
				background.setColorFilter(new LightingColorFilter(Color.WHITE, Color.rgb(75,75,75)));
			else {
				if( mLocked )
					background.setColorFilter(new LightingColorFilter(Color.rgb(30,30,30), Color.rgb(198,150,96)));
				else
					background.setColorFilter(null);
			}
		}
	}
}
