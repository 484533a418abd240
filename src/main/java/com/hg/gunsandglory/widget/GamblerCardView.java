/*
 * setCard stores a suit and a value and turns the card face down, and reveal turns it face up.
 * onDraw paints a bordered rounded card: the back shows an inset frame, the face shows the value
 * at the top left and a large suit symbol. The important flag is only stored and read back.
 */
package com.hg.gunsandglory.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * One card of the gambler's hand, drawn as a plain card shape: its back until it is revealed, then
 * its value and suit as text.
 */
public class GamblerCardView extends View
{
	/**
	 * Suit symbols by index: spades, hearts, diamonds, clubs.
	 */
	private static final String[] SUITS = { "\u2660", "\u2665", "\u2666", "\u2663" };
	private static final String[] VALUES = { "J", "Q", "K", "A" };

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private int mSuit;
	private int mValue;
	private boolean mImportant;
	private boolean mRevealed;

	public GamblerCardView(Context context)
	{
		super(context);
	}

	public GamblerCardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * @param suitSlot the suit as GamblerDialog hands it over: 0, 256, 512 or 768
	 * @param value 2..10, 11 jack, 12 queen, 13 king, 14 ace
	 */
	public void setCard(int suitSlot, int value)
	{
		// The shift takes the slot number (512 gives 2), and & 3 keeps any input inside the four
		// suits.
		mSuit = (suitSlot >> 8) & 3;
		mValue = value;
		// Every new card starts face down until reveal is called.
		mRevealed = false;
		invalidate();
	}

	public void setImportant(boolean important)
	{
		mImportant = important;
	}

	public boolean getImportant()
	{
		return mImportant;
	}

	public void reveal()
	{
		mRevealed = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas c)
	{
		final float w = getWidth();
		final float h = getHeight();
		final float corner = w / 8;
		mPaint.setStyle(Paint.Style.FILL);
		mRect.set(1, 1, w - 1, h - 1);
		mPaint.setColor(mRevealed ? 0xFFFFFFF4 : 0xFF8A1C1C);
		c.drawRoundRect(mRect, corner, corner, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(Math.max(1, w / 30));
		mPaint.setColor(0xFF202020);
		c.drawRoundRect(mRect, corner, corner, mPaint);
		if (!mRevealed)
		{
			mPaint.setColor(0xFFE8D8A0);
			// The paint is still in stroke style, so the back gets only an outlined inner frame,
			// inset by an eighth of the width on each side.
			mRect.inset(w / 8, w / 8);
			c.drawRoundRect(mRect, corner / 2, corner / 2, mPaint);
			return;
		}
		mPaint.setStyle(Paint.Style.FILL);
		// Hearts and diamonds (indices 1 and 2) are red, the others black.
		mPaint.setColor(mSuit == 1 || mSuit == 2 ? 0xFFC01818 : 0xFF101010);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// Values 11 to 14 map to J, Q, K, A. The & 3 keeps the index in range, so 15 would wrap to
		// J.
		final String value = mValue > 10 ? VALUES[(mValue - 11) & 3] : String.valueOf(mValue);
		mPaint.setTextSize(h / 4);
		// drawText places its baseline at y, so the value sits in the upper-left quarter.
		c.drawText(value, w / 4, h / 4, mPaint);
		mPaint.setTextSize(h / 2);
		c.drawText(SUITS[mSuit], w / 2, h * 0.72f, mPaint);
	}
}
