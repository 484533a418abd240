/*
 * Text view that also draws a map icon taken from its android:src attribute, with a second copy of
 * that icon laid over it as a focus highlight. Measuring adds the icon, scaled by customScale, to
 * the size of the view's own text. Layout moves the view so that the left/top it is given becomes
 * the icon's center. Gaining focus starts a thread that pulses the highlight's alpha every 50 ms
 * and asks for redraws. Losing focus clears isFocus so that loop ends, then joins the thread, and
 * a key press speeds the pulse for ten ticks.
 */
package com.hg.gunsandglory.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hg.gunsandglory.GunsAndGloryApp;

public class MapSelectionButton extends TextView implements Runnable{
	
	/**
	 * Optional caption drawn by onDraw at textX, textY, which onLayout computes.
	 */
	protected String text;
	protected int textX, textY;
	/**
	 * Two separately mutated copies of one drawable, so the filter and alpha set on the focus copy
	 * leave the base icon unchanged.
	 */
	protected Drawable mapIcon;
	protected Drawable focusIcon;
	protected float scaleValue;
	/**
	 * Size from the TextView's own first measurement, taken before the icon is added.
	 */
	protected int originalWidth, originalHeight;
	protected boolean marginsCalculated = false;
	private Thread thread = null;
	/**
	 * Highlight alpha from 0 to 255, written by the pulse thread and read in onDraw.
	 */
	private int alpha = 255;
	private boolean alphaPlus = false;
	/**
	 * Volatile so the pulse thread sees the change made on the UI thread and leaves its loop.
	 */
	private volatile boolean isFocus = false;
	/**
	 * Alpha change per tick: 20 normally, 100 for a while after a key press.
	 */
	private int alphaDelta = 20;
	/**
	 * -1 means no speed-up is running; otherwise it counts ticks since the last key press.
	 */
	private int clickCount = -1;
	
	public MapSelectionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Resource id of android:src, or 0 when the attribute is absent, in which case no icon is
		// created.
		int srcID =attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
		if(srcID >0){
			mapIcon = getResources().getDrawable(srcID).mutate();
			focusIcon = getResources().getDrawable(srcID).mutate();
		}
		
		scaleValue = GunsAndGloryApp.customScale;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// adjust measurements to the current screen size and resolution
		if( !marginsCalculated ) {
			final DisplayMetrics dm = getResources().getDisplayMetrics();
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
			
			final float xScale = (dm.widthPixels /(480.0f * dm.density));
			final float yScale = (dm.heightPixels /(320.0f * dm.density));
			
			if(xScale < 1 || yScale < 1) {
				params.leftMargin = (int) (params.leftMargin * xScale);
				params.rightMargin = (int) (params.rightMargin * xScale);
				params.topMargin = (int) (params.topMargin * yScale);
				params.bottomMargin = (int) (params.bottomMargin * yScale);
			}
			
			if(scaleValue > 1.0f) {
				params.topMargin *= scaleValue;
				params.bottomMargin *= scaleValue;
				
				params.leftMargin *= scaleValue;
				params.rightMargin *= scaleValue;
			}
			
			setLayoutParams(params);
			marginsCalculated = true;
		}
		
		// A zero size marks "not yet measured", so the TextView's own measurement is taken only
		// once unless its text measures 0 by 0.
		if(originalWidth == 0 && originalHeight == 0){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			originalWidth = this.getMeasuredWidth();
			originalHeight = this.getMeasuredHeight();
		}
		
		int width = this.getMeasuredWidth();
		// The measured size is kept only when there is no mapIcon.
		int height = this.getMeasuredHeight();
		
		if(mapIcon != null) {
			// Example: originalWidth 40, icon 64 by 64, scale 1.5 gives a width of 96 and a height
			// of 20 + 96 = 116. The scale applies to originalWidth here but not to originalHeight.
			width = Math.round(Math.max(originalWidth, mapIcon.getIntrinsicWidth()) * scaleValue);
			height = Math.round(originalHeight + mapIcon.getIntrinsicHeight() * scaleValue);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		if(mapIcon != null){
			int width;
			int height = bottom - top;
			// The frame width becomes the scaled icon width rather than the measured width. With
			// left 100, top 50 and a 96x96 icon, the frame starts at 52, 2.
			int boundsWidth = Math.round(mapIcon.getIntrinsicWidth() * scaleValue);
			int boundsHeight = Math.round(mapIcon.getIntrinsicHeight() * scaleValue);
			width = boundsWidth;
			// center the view on the given position
			left = left - boundsWidth / 2;
			top = top - boundsHeight / 2;
			this.setFrame(left, top, left + width, top + height);
			
			left = 0;
			top = 0;
			// Icon bounds are in the view's own coordinates, so they start at 0, 0 after the frame
			// has moved.
			mapIcon.setBounds(left, top, left + width, top + boundsHeight);
			if(focusIcon != null){
				focusIcon.setBounds(left, top, left + width, top + boundsHeight);
			}
			
			if(text != null){
				int fontWidth = (int)getPaint().measureText(text) + 1;
				int fontHeight = (int)getPaint().getFontSpacing() + 1;
				textX = (originalWidth - fontWidth)/2;
				// Centers a line of fontHeight inside a band of boundsHeight starting at
				// originalHeight; subtracting the negative ascent turns that top edge into the
				// baseline drawText expects.
				textY = originalHeight + (boundsHeight - fontHeight)/2 - (int)getPaint().ascent();
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				// Pressing brightens the focus copy, which onDraw shows only while the view has
				// focus.
				focusIcon.setColorFilter(new LightingColorFilter(Color.WHITE, Color.rgb(75,75,75)));
				invalidate();
			break;
			
			case MotionEvent.ACTION_UP:
				// fallthrough
			case MotionEvent.ACTION_CANCEL:
				focusIcon.setColorFilter(null);
				invalidate();
			break;
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onFocusChanged (boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		
		// Set before the thread starts or is joined, because the loop in run tests this flag.
		isFocus=focused;
		if( focusIcon != null ) {
			if(focused) {
				focusIcon.setColorFilter(new LightingColorFilter(Color.WHITE, Color.rgb(75,75,75)));
				alpha = 255;
				alphaPlus = false;
				// A new thread is started for each focus gain; the alpha restarts at 255 and fades
				// downward.
				thread = new Thread(this);
				thread.start();
			} else {
				focusIcon.setColorFilter(null);
				try{
					// The join returns once run sees isFocus false, which happens within about one
					// 50 ms sleep. It is reached only after focus was gained, so thread is set at
					// that point.
					thread.join();
					thread = null;
				}catch(InterruptedException e){
					e.printStackTrace();
				}
				// Drops any key-press speed-up so the next focus starts at the normal pulse rate.
				alphaDelta = 20;
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Centers the TextView's own drawing when the view is wider than the scaled text; with a
		// measured width of 96 and 40 * 1.5 = 60, the shift is 18.
		if(originalWidth * scaleValue < getMeasuredWidth())
			canvas.translate((getMeasuredWidth() - originalWidth * scaleValue) / 2, 0);
		super.onDraw(canvas);
		// Restored before the icons so they are drawn at their own bounds, not shifted with the
		// text.
		canvas.restore();
		if(mapIcon!=null)
			mapIcon.draw(canvas);
		if(focusIcon!=null && isFocus){
			// The current pulse alpha is applied on every frame, so each redraw posted by the
			// thread shows the next step.
			focusIcon.setAlpha(alpha);
			focusIcon.draw(canvas);
		}
		if(text != null)
			canvas.drawText(text, textX, textY, this.getPaint());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Speeds the pulse to 100 per tick, and run returns it to 20 after ten ticks, about 500
		// ms.
		alphaDelta = 100;
		clickCount = 0;
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	// pulses the focus icon's alpha while the button has focus
	@Override
	public void run() {
		// alpha and alphaDelta are written here with no synchronisation; each step asks for a redraw.
		while(isFocus){
			// From 255 in steps of 20, twelve ticks reach 15 and the thirteenth clamps to 0 and
			// reverses, so one fade takes about 650 ms.
			if(alphaPlus){
				alpha += alphaDelta;
				if(alpha > 255){
					alpha = 255;
					alphaPlus = false;
				}
			}else{ 
				alpha -= alphaDelta;
				if(alpha < 0){
					alpha = 0;
					alphaPlus = true;
				}
			}
			
			// Counts ticks only while a key-press speed-up is running.
			if(clickCount != -1){
				clickCount++;
				if(clickCount >= 10){
					clickCount = -1;
					alphaDelta = 20;
				}
			}
			// postInvalidate is used because this runs off the UI thread.
			postInvalidate();
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
