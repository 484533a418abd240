/*
 * A looping poison-cloud sprite that lasts for a given time. update replays the 6-frame animation,
 * and at the end of each loop it either disposes the object, when too little time remains, or
 * moves it to a random point within range of the cloud's centre. draw shows nothing during the
 * start delay or while the last random point fell outside canyon. The loop timer and the remaining
 * time both count down by the same dt, including during the delay.
 */
package com.hg.gunsandglory.fx;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.hg.gunsandglory.GameScreenActivity;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.graphics.BitmapManager;

import jp.ixrono.gunsandglory.gp.R;

public class Poison extends GameObjectFX
{

	private final static int IMAGE = R.drawable.sfx_poison;
	final static int IMAGE_FRAMES_X = 6;
	final static int IMAGE_ANIMATION_SPEED = 100;

	/**
	 * The cloud centre, used as the origin of every relocation.
	 */
	private int mStartX;
	private int mStartY;

	/**
	 * Remaining lifetime in the same units as dt. mRange is the relocation radius in fine units.
	 */
	private int mTimeLeft;
	private int mRange;

	/**
	 * Becomes false after a relocation that lands off canyon. The sprite keeps looping unseen
	 * until a later relocation lands on canyon.
	 */
	private boolean mVisible = true;
	

	public Poison(int xpos, int ypos, int zpos, int poisonTime, int delay, int startX, int startY, int range)
	{
		fineX = xpos;
		fineY = ypos;
		fineZ = zpos;
		
		mStartX = startX;
		mStartY = startY;

		fullX = xpos / GunsAndGloryThread.TILE;
		fullY = ypos / GunsAndGloryThread.TILE;
		fullZ = zpos / GunsAndGloryThread.TILE;

		// One loop is 6 frames of 100 units minus one: 599.
		animationState = IMAGE_FRAMES_X * IMAGE_ANIMATION_SPEED - 1;
		
		mTimeLeft = poisonTime;
		mRange = range;
		
		animationStateMax = animationState;
		
		animationState += delay;
		
		drawingOffsetY = GameScreenActivity.instance.getResources().getDimensionPixelOffset(R.dimen.FX_EXPLOSION_DRAWING_OFFSET);
	}
	
	@Override
	public void update(float dt)
	{
		animationState -= dt;
		
		// mTimeLeft decides how many loops remain. It keeps counting down across loops, and the loop
		// reset never restores it.
		mTimeLeft -= dt;
		
		if(animationState < 0)
		{
			// The reset discards any overshoot below zero.
			animationState = IMAGE_FRAMES_X * IMAGE_ANIMATION_SPEED - 1;

			// A new loop starts only if mTimeLeft still covers three quarters of it (599*3/4 =
			// 449). With poisonTime 1000 and no delay, the first wrap comes after about 600 units
			// and leaves about 400, which is below 449, so the cloud disposes after one loop.
			if(animationState * 3 / 4 > mTimeLeft)
			{
				dispose();
			}
			else
			{
				relocate();
			}
		}
	}
	
	private void relocate()
	{
		mVisible = false;
		
		// Both angle and distance are drawn uniformly, so new points fall closer to the centre
		// more often than an even spread over the disc would.
		double angle = Math.random() * 2 * Math.PI;
		double range = Math.random() * mRange;

		fineX = mStartX + (int) (Math.cos(angle) * range);
		fineY = mStartY + (int) (Math.sin(angle) * range);
		
		if(GunsAndGloryThread.bgm.isCanyon(fineX / GunsAndGloryThread.TILE, fineY / GunsAndGloryThread.TILE))
		{
			mVisible = true;
		}
	}

	@Override
	public void draw(Canvas c, int camX, int camY)
	{
		if(!mVisible || animationState > animationStateMax)
		{
			return;
		}

		final int tileSize = GunsAndGloryThread.realTilesize;
		final Bitmap image = BitmapManager.sharedInstance().getBitmap(IMAGE);
		final int sizeX = image.getWidth() / IMAGE_FRAMES_X;
		final int sizeY = image.getHeight();
		final int posRoundedX = ((fineX + drawingOffsetX)) * tileSize / GunsAndGloryThread.TILE
				+ (camX * tileSize) / GunsAndGloryThread.TILE
				- sizeX / 2;
		final int posRoundedY = (fineY + drawingOffsetY) * tileSize / GunsAndGloryThread.TILE
				+ (camY * tileSize) / GunsAndGloryThread.TILE
				- sizeY;

		// The modulo keeps the frame on the strip.
		final int frame = Math.min(IMAGE_FRAMES_X - 1, ((animationStateMax - animationState) / IMAGE_ANIMATION_SPEED) % IMAGE_FRAMES_X);
		
		src.set(frame * sizeX, 0, (frame + 1) * sizeX, sizeY);
		dst.set(posRoundedX,
				posRoundedY,
				posRoundedX + sizeX,
				posRoundedY + sizeY);
		c.drawBitmap(image, src, dst, null);
	}

}
