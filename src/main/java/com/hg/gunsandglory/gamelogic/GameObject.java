package com.hg.gunsandglory.gamelogic;

import android.graphics.Canvas;

/**
 * Anything that lives on the map: units, bandits and effects. Positions are fine coordinates,
 * 7680 per tile.
 */
public abstract class GameObject
{
	public int fineX, fineY, fineZ;
	/**
	 * Set by dispose; GameObjectManager.update skips disposed objects and removes them once the
	 * update pass has finished.
	 */
	public boolean disposed;

	public void update(float dt)
	{
	}

	public void draw(Canvas c, int camX, int camY)
	{
	}

	public void dispose()
	{
		disposed = true;
	}
}
