/*
 * Renders a short string on the view's canvas by copying frames out of bitmap strips instead of
 * drawing text: digits from a ten-frame font strip, 'x' and '=' from the first two frames of a
 * calculate strip, and '$' from the left half of a dollar strip. setBitmapSize supplies the layout
 * area and picks the plain or scaled font. setNumber stores the string and alignment and posts a
 * redraw. onDraw then hands the string to drawNumber, which subclasses may override. If the font
 * bitmap has been freed, drawNumber reloads the font bitmaps and picks the strip again before
 * drawing.
 */
package com.hg.gunsandglory.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.hg.gunsandglory.graphics.BitmapManager;

import jp.ixrono.gunsandglory.gp.R;

/**
 * A very simple class to display a number (or string) using hud font.
 * the bitmap size for hud_font_numbers should be a multiple of 10 since each digit is a concatenated
 * frame in the bitmap. 
 * 
 */
public class ImageTextView extends ImageView {
	/**
	 * Font strip chosen by setBitmapSize; each digit frame is one tenth of its width.
	 */
	Bitmap mFontImage;
	/**
	 * Layout area given to setBitmapSize; alignment and vertical centering use it rather than the
	 * view's own measured size.
	 */
	int mWidth;
	int mHeight;
	int mAlign;
	/**
	 * Kept so that a reload inside drawNumber picks the same plain or scaled strip again.
	 */
	boolean mScaled;
	
	protected String mNumber;
	private static final char zeroChar = '0';
	
	/**
	 * Shared by every drawNumber call, so drawing reuses two rectangles instead of creating new
	 * ones per character.
	 */
	private Rect src = new Rect();
	private Rect dst = new Rect();

	public ImageTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setBitmapSize(int width, int height) {
		mWidth = width;
		mHeight = height;
		mFontImage = BitmapManager.sharedInstance().getBitmap(R.drawable.hud_font_numbers);
	}
	
	public void setBitmapSize(int width, int height, boolean scaled) {
		mWidth = width;
		mHeight = height;
		mScaled = scaled;
		if( scaled)
			mFontImage = BitmapManager.sharedInstance().getBitmap(R.drawable.hud_font_numbers_scaled);
		else
			mFontImage = BitmapManager.sharedInstance().getBitmap(R.drawable.hud_font_numbers);
	}
	
	public String getNumberString() {
		return mNumber;
	}
	
	/**
	 * Resets the alignment to centered. postInvalidate only queues a redraw and may be called from
	 * outside the UI thread.
	 */
	public void setNumber(String text) {
		mAlign = 0;
		mNumber = text;
		postInvalidate();
	}

	/**
	 * Sets the number to display
	 * @param text
	 * @param align
	 */
	public void setNumber(String text, int align) {
		mAlign = align;
		mNumber = text;
		postInvalidate();
	}

	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);
		drawNumber(c, mNumber );
	}
	
	protected void drawNumber(Canvas c, String sNumber) {
		
		// A null or recycled strip cannot be drawn, so the fonts are reloaded and the stored size
		// and scaled flag are passed back through setBitmapSize to fetch the fresh bitmap.
		if (mFontImage == null || mFontImage.isRecycled()) {
			BitmapManager.sharedInstance().loadFontBitmaps();
			setBitmapSize(mWidth, mHeight, mScaled);
		}
		
		Bitmap imgDollar = BitmapManager.sharedInstance().getBitmap(R.drawable.hud_font_dollar);

		int numberOfDigits = sNumber.length();
		int frameWidth = mFontImage.getWidth() / 10;
		int frameHeight = mFontImage.getHeight();	
		
		// 0 = centered, 1 = right aligned, anything else = left aligned
		final int xOffset;
		switch( mAlign ) {
		case 0:
			// Every character counts as one digit frame here: in a 100 px area with 12 px frames,
			// five characters give (100 - 60) / 2 = 20.
			xOffset = (mWidth - (frameWidth * numberOfDigits)) / 2;
			break;
		case 1:
			xOffset = (mWidth - (frameWidth * numberOfDigits));
			break;
		default:
			xOffset = 0;
		break;
		}
		int stepX = 0;
		for (int i=0; i <= numberOfDigits-1; i++) {
			
			// Reset each pass because a '$' replaces frameWidth with half the dollar strip's
			// width.
			frameWidth = mFontImage.getWidth() / 10;
			frameHeight = mFontImage.getHeight();
			final int yOffset = (mHeight - frameHeight) / 2;
			if (Character.isDigit(sNumber.charAt(i))) {
				// Subtracting '0' turns '7' into 7, so its frame starts at 7 * frameWidth in the
				// strip.
				final int currentDigit = sNumber.charAt(i) - zeroChar;
				src.set(currentDigit * frameWidth,0 ,(currentDigit + 1) *frameWidth ,frameHeight );
				dst.set(xOffset + stepX , yOffset , xOffset + stepX + frameWidth , yOffset + frameHeight );	
				c.drawBitmap(mFontImage, src,dst, null );
				stepX += frameWidth;
			} else if ( sNumber.charAt(i) == 'x') {
				src.set(0, 0, frameWidth, frameHeight );
				dst.set(xOffset + stepX, yOffset, xOffset + stepX + frameWidth, yOffset + frameHeight);
				c.drawBitmap(BitmapManager.sharedInstance().getBitmap(R.drawable.hud_font_calculate), src,dst, null );
				stepX += frameWidth;
			} else if ( sNumber.charAt(i) == '=') {
				src.set(frameWidth, 0, frameWidth * 2, frameHeight );
				dst.set(xOffset + stepX, yOffset, xOffset + stepX + frameWidth, yOffset + frameHeight);
				c.drawBitmap(BitmapManager.sharedInstance().getBitmap(R.drawable.hud_font_calculate), src,dst, null );
				stepX += frameWidth;
			} else if ( sNumber.charAt(i) == '$') {
				// Only the left half of the dollar strip is used, and the step advances by that
				// half width, not by a digit frame.
				frameWidth = imgDollar.getWidth() /2;
				frameHeight = imgDollar.getHeight();
				final int y = (mHeight - frameHeight) / 2;
				src.set(0, 0, frameWidth, frameHeight );
				dst.set(xOffset + stepX, y, xOffset + stepX + frameWidth, y + frameHeight );
				c.drawBitmap(imgDollar, src, dst, null );
				stepX += frameWidth;
			}else if(sNumber.charAt(i) == ' '){
				// A space advances a full digit frame, unlike the half step in HirePriceImage;
				// characters matching no branch are skipped without advancing.
				stepX += frameWidth;
			}
		}
	}
}
