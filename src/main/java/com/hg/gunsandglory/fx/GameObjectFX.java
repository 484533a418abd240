package com.hg.gunsandglory.fx;

import android.graphics.Rect;

import com.hg.gunsandglory.gamelogic.GameObject;

/**
 * Base of the short-lived map effects; animationState counts down in dt units.
 */
public abstract class GameObjectFX extends GameObject
{
	public int fullX, fullY, fullZ;
	public int animationState, animationStateMax;
	public int drawingOffsetX, drawingOffsetY;
	/**
	 * Allocated once with the effect, not per frame.
	 */
	public Rect src = new Rect();
	public Rect dst = new Rect();
}
