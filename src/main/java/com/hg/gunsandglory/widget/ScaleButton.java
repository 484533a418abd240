package com.hg.gunsandglory.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.hg.gunsandglory.GunsAndGloryApp;

/**
 * Text button of the menus whose text grows with GunsAndGloryApp.customScale on large screens.
 */
public class ScaleButton extends Button {

	public ScaleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Text only ever grows. getTextSize is in pixels, so the product is set in pixels: 20 px
		// at scale 1.5 becomes 30 px.
		if (GunsAndGloryApp.customScale > 1.0f) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * GunsAndGloryApp.customScale);
		}
	}
}
