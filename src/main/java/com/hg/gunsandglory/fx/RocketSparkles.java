/*
 * A short 3-frame sparkle sprite at a fixed point given in fine map units. It disposes itself when
 * its timer, decremented by dt in update, drops below zero. It takes no start delay, so draw shows
 * it from its first frame.
 */
package com.hg.gunsandglory.fx;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.hg.gunsandglory.GameScreenActivity;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.graphics.BitmapManager;

import jp.ixrono.gunsandglory.gp.R;

public class RocketSparkles extends GameObjectFX
{
	
	private final static int SPARKLES_IMAGE = R.drawable.sfx_rocket_sparkles;
	private final static int SPARKLES_IMAGE_FRAMES_X = 3;
	private final static int SPARKLES_IMAGE_ANIMATION_SPEED = 100;


	public RocketSparkles(int xpos, int ypos, int zpos)
	{
		fineX = xpos;
		fineY = ypos;
		fineZ = zpos;

		// Tile indices derived from the fine coordinates.
		fullX = xpos / GunsAndGloryThread.TILE;
		fullY = ypos / GunsAndGloryThread.TILE;
		fullZ = zpos / GunsAndGloryThread.TILE;

		// 3 frames of 100 units minus one gives 299, so elapsed/100 maps to frames 0..2.
		animationState = SPARKLES_IMAGE_FRAMES_X * SPARKLES_IMAGE_ANIMATION_SPEED - 1;
		animationStateMax = animationState;
		
		drawingOffsetY = GameScreenActivity.instance.getResources().getDimensionPixelOffset(R.dimen.FX_EXPLOSION_DRAWING_OFFSET);
	}
	
	@Override
	public void update(float dt)
	{
		animationState -= dt;
		
		if(animationState < 0)
		{
			dispose();
		}
	}

	@Override
	public void draw(Canvas c, int camX, int camY)
	{
		if(animationState > animationStateMax)
		{
			return;
		}

		final int tileSize = GunsAndGloryThread.realTilesize;
		final Bitmap image = BitmapManager.sharedInstance().getBitmap(SPARKLES_IMAGE);
		final int sizeX = image.getWidth() / SPARKLES_IMAGE_FRAMES_X;
		final int sizeY = image.getHeight();
		// Converted to pixels through realTilesize/TILE plus the camera offset, centred
		// horizontally with the bottom edge anchored at the point.
		final int posRoundedX = ((fineX + drawingOffsetX)) * tileSize / GunsAndGloryThread.TILE
				+ (camX * tileSize) / GunsAndGloryThread.TILE
				- sizeX / 2;
		final int posRoundedY = (fineY + drawingOffsetY) * tileSize / GunsAndGloryThread.TILE
				+ (camY * tileSize) / GunsAndGloryThread.TILE
				- sizeY;

		// Timer 299 gives frame 0, 150 gives frame 1 ((299-150)/100), and 0 gives frame 2. min
		// keeps a negative timer from reading past the strip.
		final int frame = Math.min(SPARKLES_IMAGE_FRAMES_X - 1, (animationStateMax - animationState) / SPARKLES_IMAGE_ANIMATION_SPEED);
		
		src.set(frame * sizeX, 0, (frame + 1) * sizeX, sizeY);
		dst.set(posRoundedX,
				posRoundedY,
				posRoundedX + sizeX,
				posRoundedY + sizeY);
		c.drawBitmap(image, src, dst, null);
	}
	

}
