/*
 * Plays a one-shot explosion sprite at a point given in fine map units. update counts the
 * animation timer down by dt and disposes the object once it drops below zero. draw picks one of 8
 * frames from a horizontal strip according to how much of the timer has elapsed. An optional start
 * delay is added on top of the timer, and nothing is drawn until it has run out.
 */
package com.hg.gunsandglory.fx;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.hg.gunsandglory.GameScreenActivity;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.graphics.BitmapManager;

import jp.ixrono.gunsandglory.gp.R;

public class Explosion extends GameObjectFX
{
	
	private final static int EXPLOSION_IMAGE = R.drawable.sfx_explosion;
	private final static int EXPLOSION_IMAGE_FRAMES_X = 8;
	private final static int EXPLOSION_IMAGE_ANIMATION_SPEED = 100;


	public Explosion(int xpos, int ypos, int zpos, int delay)
	{
		fineX = xpos;
		fineY = ypos;
		fineZ = zpos;

		// Integer division by TILE turns the fine coordinates into tile indices.
		fullX = xpos / GunsAndGloryThread.TILE;
		fullY = ypos / GunsAndGloryThread.TILE;
		fullZ = zpos / GunsAndGloryThread.TILE;

		// Lifetime is 8 frames of 100 time units each, minus one: 799, so elapsed/100 stays within
		// 0..7.
		animationState = EXPLOSION_IMAGE_FRAMES_X * EXPLOSION_IMAGE_ANIMATION_SPEED - 1;
		animationStateMax = animationState;
		
		// The delay pushes the timer above animationStateMax and draw skips those values, so a
		// delay of 300 keeps the effect invisible until the timer falls back to 799.
		animationState += delay;
		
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
		final Bitmap image = BitmapManager.sharedInstance().getBitmap(EXPLOSION_IMAGE);
		final int sizeX = image.getWidth() / EXPLOSION_IMAGE_FRAMES_X;
		final int sizeY = image.getHeight();
		// Fine coordinates are scaled to pixels through realTilesize/TILE and shifted by the
		// camera. Subtracting half a frame width centres the sprite, and subtracting its height
		// puts its bottom edge on the point.
		final int posRoundedX = ((fineX + drawingOffsetX)) * tileSize / GunsAndGloryThread.TILE
				+ (camX * tileSize) / GunsAndGloryThread.TILE
				- sizeX / 2;
		final int posRoundedY = (fineY + drawingOffsetY) * tileSize / GunsAndGloryThread.TILE
				+ (camY * tileSize) / GunsAndGloryThread.TILE
				- sizeY;

		// Timer 799 shows frame 0, and 350 shows frame 4 ((799-350)/100). min keeps the frame at 7
		// even if the timer has gone negative.
		final int frame = Math.min(EXPLOSION_IMAGE_FRAMES_X - 1, (animationStateMax - animationState) / EXPLOSION_IMAGE_ANIMATION_SPEED);
		
		src.set(frame * sizeX, 0, (frame + 1) * sizeX, sizeY);
		dst.set(posRoundedX,
				posRoundedY,
				posRoundedX + sizeX,
				posRoundedY + sizeY);
		c.drawBitmap(image, src, dst, null);
	}

}
