/*
 * At construction, draws the background map into a bitmap with one square of mPixelSize pixels per
 * tile, coloured by tile range, with street tiles taking the street colour. draw pins that bitmap
 * to the lower left of the canvas and records its position for contains and toFine. It then adds
 * markers for living bandits and for units, plus a frame around the view. After recycleBitmap,
 * draw and contains do nothing.
 */
package com.hg.gunsandglory.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.hg.gunsandglory.datastorage.BackgroundMap;
import com.hg.gunsandglory.datastorage.BasicMap;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.gamelogic.GameObject;
import com.hg.gunsandglory.gamelogic.GameObjectEnemy;
import com.hg.gunsandglory.units.GameObjectUnit;

import jp.ixrono.gunsandglory.gp.R;

/**
 * The small overview of the level in the lower left corner of the game screen: the terrain and the
 * street, the units and the bandits, and a frame around the part of the map on screen.
 */
public class Minimap
{
	private Bitmap mBitmap;
	private final int mWidth, mHeight, mMargin;
	private final int mPixelSize, mOffsetX, mOffsetY;
	private final int mUnitColor, mUnitActiveColor;
	private final Paint mPaint = new Paint();
	private int mLeft, mTop;

	public Minimap(Context context, BackgroundMap bgm, BasicMap map)
	{
		Resources res = context.getResources();
		mWidth = (int) res.getDimension(R.dimen.gs_mini_map_width);
		mHeight = (int) res.getDimension(R.dimen.gs_mini_map_height);
		mMargin = Math.max(2, mHeight / 16);
		// Whole pixels per tile, at least 1. A 120 by 80 minimap over a 40 by 20 map gives min(3,
		// 4) = 3, centred by offsets 0 and 10.
		mPixelSize = Math.max(1, Math.min(mWidth / bgm.getWidth(), mHeight / bgm.getHeight()));
		mOffsetX = (mWidth - bgm.getWidth() * mPixelSize) / 2;
		mOffsetY = (mHeight - bgm.getHeight() * mPixelSize) / 2;
		mUnitColor = res.getColor(R.color.MINI_MAP_UNIT);
		mUnitActiveColor = res.getColor(R.color.MINI_MAP_UNIT_ACTIVE);
		final int canyon = res.getColor(R.color.MINI_MAP_CANYON);
		final int desert = res.getColor(R.color.MINI_MAP_UNIT_DESERT);
		final int water = res.getColor(R.color.MINI_MAP_UNIT_WATER);
		final int ice = res.getColor(R.color.MINI_MAP_ICE);
		final int street = res.getColor(R.color.MINI_MAP_UNIT_STREET);

		mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(mBitmap);
		canvas.drawColor(0x80000000);
		for (int x = 0; x < bgm.width; x++)
		{
			for (int y = 0; y < bgm.height; y++)
			{
				int tile = bgm.getBackground(x, y);
				int color = 0x99DBBEA4;
				// Tile number ranges pick desert, canyon, ice or water; any other tile keeps the
				// default colour, and a street on a tile overrides all of these.
				if (tile == 0 || (tile >= 17 && tile <= 35))
					color = desert;
				else if (tile >= 48 && tile < 96)
					color = canyon;
				else if ((tile > 96 && tile < 128) || (tile >= 160 && tile <= 164))
					color = ice;
				else if (tile == 96)
					color = water;
				if (bgm.getStreet(x, y) > 0)
					color = street;
				mPaint.setColor(color);
				canvas.drawRect(mOffsetX + x * mPixelSize, mOffsetY + y * mPixelSize,
						mOffsetX + (x + 1) * mPixelSize, mOffsetY + (y + 1) * mPixelSize, mPaint);
			}
		}
	}

	public void recycleBitmap()
	{
		if (mBitmap != null)
		{
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	public int getRight()
	{
		return mMargin + mWidth;
	}

	public boolean contains(int x, int y)
	{
		// mLeft and mTop are set only by draw, so before the first draw the area is measured from
		// the top left corner.
		return mBitmap != null && x >= mLeft && y >= mTop && x < mLeft + mWidth && y < mTop + mHeight;
	}

	/** The fine map position under a screen point on the minimap. */
	public int[] toFine(int x, int y)
	{
		// Inverse of the marker mapping in draw: with mPixelSize 3, a point 6 pixels right of the
		// map's first column gives 2 * TILE.
		return new int[] { (x - mLeft - mOffsetX) * GunsAndGloryThread.TILE / mPixelSize, (y - mTop - mOffsetY) * GunsAndGloryThread.TILE / mPixelSize };
	}

	public void draw(Canvas c, int canvasWidth, int canvasHeight, int camX, int camY)
	{
		if (mBitmap == null)
		{
			return;
		}
		mLeft = mMargin;
		// Anchored to the bottom left, mMargin in from both edges, which is why getRight is
		// mMargin + mWidth.
		mTop = canvasHeight - mHeight - mMargin;
		c.drawBitmap(mBitmap, mLeft, mTop, null);
		final int x0 = mLeft + mOffsetX;
		final int y0 = mTop + mOffsetY;
		mPaint.setStyle(Paint.Style.FILL);
		for (GameObject o : GunsAndGloryThread.gom.getObjects())
		{
			if (o instanceof GameObjectEnemy && ((GameObjectEnemy) o).isAlive())
			{
				mPaint.setColor(0xFFE02020);
			}
			else if (o instanceof GameObjectUnit)
			{
				mPaint.setColor(((GameObjectUnit) o).isHired() ? mUnitActiveColor : mUnitColor);
			}
			else
			{
				continue;
			}
			float px = x0 + (float) o.fineX * mPixelSize / GunsAndGloryThread.TILE;
			float py = y0 + (float) o.fineY * mPixelSize / GunsAndGloryThread.TILE;
			// Each marker is a square one map pixel wide around the object, plus one pixel, so it
			// still shows at mPixelSize 1.
			c.drawRect(px - mPixelSize / 2f, py - mPixelSize / 2f, px + mPixelSize / 2f + 1, py + mPixelSize / 2f + 1, mPaint);
		}
		// the part of the map on screen
		final int ts = GunsAndGloryThread.realTilesize;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
		mPaint.setColor(0xFFFFFFFF);
		// Objects are drawn at their fine position plus the camera offset, so the view's top left
		// lies at minus camX and minus camY.
		float vx = x0 - (float) camX * mPixelSize / GunsAndGloryThread.TILE;
		float vy = y0 - (float) camY * mPixelSize / GunsAndGloryThread.TILE;
		// The frame spans the canvas size divided by tile size, clamped to the minimap. An 800
		// pixel canvas with ts 64 is 12.5 tiles, or 37.5 minimap pixels at mPixelSize 3.
		c.drawRect(Math.max(mLeft, vx), Math.max(mTop, vy), Math.min(mLeft + mWidth - 1, vx + (float) canvasWidth / ts * mPixelSize),
				Math.min(mTop + mHeight - 1, vy + (float) canvasHeight / ts * mPixelSize), mPaint);
	}
}
