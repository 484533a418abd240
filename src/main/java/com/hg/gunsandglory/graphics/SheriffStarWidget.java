package com.hg.gunsandglory.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import jp.ixrono.gunsandglory.gp.R;

/**
 * The sheriff star of the HUD showing the lives left, drawn by the game thread over the playfield:
 * a gold star at the top of the screen with the number in the HUD font.
 */
public class SheriffStarWidget
{
	private static final Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final Rect sSrc = new Rect();
	private static final Rect sDst = new Rect();

	private final int mX, mY;
	private int mWidth, mHeight;
	private String mNumber = "";
	private final Path mStar = new Path();

	public SheriffStarWidget(Context context, int x, int y)
	{
		mX = x;
		mY = y;
	}

	/** Size of the number's field; the star is built around it. */
	public void setBitmapSize(int width, int height)
	{
		mWidth = width;
		mHeight = height;
		float cx = mX + width / 2f;
		// The star is sized from the larger side of the number's field; its top point lies at mY.
		float r = Math.max(width, height) * 0.9f;
		float cy = mY + r;
		mStar.reset();
		// Twelve points 30° apart alternate between the outer radius and 0.62 of it, which gives a
		// six-pointed star starting straight up.
		for (int i = 0; i < 12; i++)
		{
			double a = Math.PI * i / 6 - Math.PI / 2;
			float rr = i % 2 == 0 ? r : r * 0.62f;
			float px = cx + (float) Math.cos(a) * rr;
			float py = cy + (float) Math.sin(a) * rr;
			if (i == 0)
			{
				mStar.moveTo(px, py);
			}
			else
			{
				mStar.lineTo(px, py);
			}
		}
		mStar.close();
	}

	public void setNumber(String number)
	{
		mNumber = number;
	}

	public void draw(Canvas c)
	{
		sPaint.setStyle(Paint.Style.FILL);
		sPaint.setColor(0xFFD8A830);
		c.drawPath(mStar, sPaint);
		sPaint.setStyle(Paint.Style.STROKE);
		// The outline is at least 1 px.
		sPaint.setStrokeWidth(Math.max(1, mHeight / 10f));
		sPaint.setColor(0xFF6A4A10);
		c.drawPath(mStar, sPaint);
		float r = Math.max(mWidth, mHeight) * 0.9f;
		// The number is centred on the star's centre, mY + r.
		drawHudText(c, mNumber, mX + mWidth / 2f, mY + r, mHeight);
	}

	/**
	 * Draws digits and '$' in the HUD font (hud_font_numbers: ten equal digit frames side by side;
	 * hud_font_dollar: the dollar in its left half), centred on (cx, cy), height h pixels.
	 */
	public static void drawHudText(Canvas c, String text, float cx, float cy, float h)
	{
		BitmapManager bm = BitmapManager.sharedInstance();
		Bitmap digits = bm.getBitmap(R.drawable.hud_font_numbers);
		Bitmap dollar = bm.getBitmap(R.drawable.hud_font_dollar);
		// Nothing is drawn if either font image cannot be decoded.
		if (digits == null || dollar == null || h <= 0)
		{
			return;
		}
		// One scale for both images, so glyphs keep their width-to-height ratio at height h.
		float scale = h / digits.getHeight();
		int dw = digits.getWidth() / 10;
		int sw = dollar.getWidth() / 2;
		float width = 0;
		for (int i = 0; i < text.length(); i++)
		{
			width += (text.charAt(i) == '$' ? sw : dw) * scale;
		}
		// The total width is measured first, so the text is centred on cx.
		float x = cx - width / 2;
		int top = (int) (cy - h / 2);
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			Bitmap img;
			if (ch == '$')
			{
				img = dollar;
				sSrc.set(0, 0, sw, dollar.getHeight());
			}
			else if (ch >= '0' && ch <= '9')
			{
				img = digits;
				sSrc.set((ch - '0') * dw, 0, (ch - '0' + 1) * dw, digits.getHeight());
			}
			else
			{
				continue;
			}
			float w = sSrc.width() * scale;
			sDst.set((int) x, top, (int) (x + w), top + (int) (sSrc.height() * scale));
			c.drawBitmap(img, sSrc, sDst, null);
			x += w;
		}
	}
}
