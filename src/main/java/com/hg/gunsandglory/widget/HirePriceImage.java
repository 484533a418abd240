/*
 * Draws a price string onto the view's canvas as sprites cut from bitmap strips: ten equal digit
 * frames, a two-frame dollar strip whose frame is chosen by setframe, and a calculate strip whose
 * first two frames stand for 'x' and '='. It overrides ImageTextView's drawNumber, so the parent's
 * onDraw calls it with the stored number, and it reads the parent's mWidth, mHeight and mAlign set
 * through setBitmapSize and setNumber. Characters are placed left to right from one horizontal
 * offset, each advancing a running x by its frame width, and characters outside the handled set
 * are skipped.
 */
package com.hg.gunsandglory.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.hg.gunsandglory.graphics.BitmapManager;

import jp.ixrono.gunsandglory.gp.R;

/**
 * this Class implements Drawing Hire price on a bitmap image of font
 * use drawNumber method of ImageTextView format the number to dollars.
 * parseInt(currentdigit) * numberImageWidth is neccessary to get the exact location for each digit
 * 
 */

public class HirePriceImage extends ImageTextView {
	/**
	 * Picks the dollar frame: 0 takes the left half of hud_font_dollar and 1 the right half; it
	 * stays 0 until setframe is called.
	 */
	int dollarFrame;
	public HirePriceImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setframe(int frame){
		dollarFrame  = frame;
	}


	
	@Override
	protected void drawNumber(Canvas c, String sNumber) {
		
		// Both strips are fetched from the shared manager on every draw, so this path uses the
		// unscaled number strip whatever the parent's scaled flag says.
		Bitmap imgDollar = BitmapManager.sharedInstance().getBitmap(R.drawable.hud_font_dollar);
		Bitmap imgNumbers = BitmapManager.sharedInstance().getBitmap(R.drawable.hud_font_numbers);
		
		int numberOfDigits = sNumber.length();
		int frameWidth = imgNumbers.getWidth() / 10;
		int frameHeight = imgNumbers.getHeight();	
		int currentDigit;
		int horizontalOffset;
		int verticalOffset ;
		int stepX = 0;

		// Here -1 puts the string against the right edge, 0 centers it, and anything else starts
		// at x 0. The subtracted width is an estimate: with frameWidth 20, six characters and a 40
		// px dollar it is 3*20 + 10 + 40 = 110, so in a 200 px area -1 gives 90 and 0 gives 45.
		if ( mAlign ==  -1)
			horizontalOffset = (mWidth - ((numberOfDigits - 3) * frameWidth + frameWidth/2 +imgDollar.getWidth() ));
		else if (mAlign == 0)
			horizontalOffset = (mWidth - ((numberOfDigits - 3) * frameWidth + frameWidth/2 +imgDollar.getWidth() ))/2 ;
		else
			horizontalOffset = 0;
		Rect src = new Rect(); 
		Rect dst = new Rect();
		 
		for (int i=0; i <= numberOfDigits-1; i++) {
			
			// Reset on every pass because a '$' replaces frameWidth and frameHeight with the
			// dollar frame's size.
			frameWidth = imgNumbers.getWidth() / 10;
			frameHeight = imgNumbers.getHeight();
			verticalOffset = (mHeight - frameHeight) / 2;
			if (Character.isDigit(sNumber.charAt(i))) {
				currentDigit = Integer.parseInt(sNumber.charAt(i)+"");
				src.set(currentDigit * frameWidth,0 ,(currentDigit + 1) *frameWidth ,frameHeight );
				dst.set(horizontalOffset + stepX , verticalOffset , horizontalOffset + stepX + frameWidth , verticalOffset + frameHeight );	
				c.drawBitmap(imgNumbers, src,dst, null );
				stepX += frameWidth;
			} else if ( sNumber.charAt(i) == 'x') {
				src.set(0, 0, frameWidth, frameHeight );
				dst.set(horizontalOffset + stepX, verticalOffset, horizontalOffset + stepX + frameWidth, verticalOffset + frameHeight);
				c.drawBitmap(BitmapManager.sharedInstance().getBitmap(R.drawable.hud_font_calculate), src,dst, null );
				stepX += frameWidth;
			} else if ( sNumber.charAt(i) == '=') {
				src.set(frameWidth, 0, frameWidth * 2, frameHeight );
				dst.set(horizontalOffset + stepX, verticalOffset, horizontalOffset + stepX + frameWidth, verticalOffset + frameHeight);
				c.drawBitmap(BitmapManager.sharedInstance().getBitmap(R.drawable.hud_font_calculate), src,dst, null );
				stepX += frameWidth;
			} else if ( sNumber.charAt(i) == '$') {
				frameWidth = imgDollar.getWidth() /2;
				frameHeight = imgDollar.getHeight();
				verticalOffset = (mHeight - frameHeight) / 2;
				// The source rectangle starts dollarFrame half-widths in, so frame 1 of a 40 px
				// strip reads x 20 to 40.
				src.set( dollarFrame * frameWidth, 0, dollarFrame * frameWidth +frameWidth, frameHeight );
				dst.set(horizontalOffset + stepX, verticalOffset	, horizontalOffset + stepX + frameWidth, verticalOffset + frameHeight );
				c.drawBitmap(imgDollar, src, dst, null );
				stepX += frameWidth;
			}else if(sNumber.charAt(i) == ' '){
				// A space draws nothing and advances half a digit frame.
				stepX += (frameWidth/2);
			}
		}
	}
}
