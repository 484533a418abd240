package com.hg.gunsandglory.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button of the dialogs. It lights up while pressed or focused, so a button reached with the
 * d-pad or the Xperia Play keys shows as selected.
 */
public class PsxImageButton extends ImageButton {

	public PsxImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Called on every change of pressed or focused state, so the filter is set or cleared each
	 * time and never stays on after the button is released.
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		Drawable background = getBackground();
		if (background != null) {
			// own drawable state, so the light does not reach other views showing the same image
			background = background.mutate();
			// The filter multiplies each channel by white, which keeps it, and then adds 75,
			// capped at 255: a channel of 100 shows as 175.
			if (isPressed() || isFocused())
				background.setColorFilter(new LightingColorFilter(Color.WHITE, Color.rgb(75,75,75)));
			else
				background.setColorFilter(null);
		}
	}
}
