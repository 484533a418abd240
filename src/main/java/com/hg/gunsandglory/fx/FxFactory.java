/*
 * Spawns effect objects into the game object manager. Area explosions and poison clouds are laid
 * out as concentric rings of sprites around a source object, and each ring starts later than the
 * one inside it. Ring points are kept only where the tile under them is canyon. A rocket trail is
 * a single sparkle at the object's position.
 */
package com.hg.gunsandglory.fx;

import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.game.Sound;
import com.hg.gunsandglory.gamelogic.GameObject;

import jp.ixrono.gunsandglory.gp.R;

public class FxFactory
{

	/**
	 * Per-ring start delay, so ring i waits i*100 time units.
	 */
	private static final int AOE_EXPLOSION_CIRCLE_DELAY = 100;

	public static void createAoeExplosion(GameObject object, int range)
	{
		// start explosion
		int maxCircles = (range / GunsAndGloryThread.TILE) * 3;
		int curPos = 0;
		// Rings are TILE/3 apart. With range/TILE = 2, maxCircles is 6, so rings 1..5 are built. A
		// range below one TILE yields no rings, but the sound still plays.
		for (int i = 1; i < maxCircles; ++i)
		{
			// The angle step shrinks with the ring index and floors at 8, so outer rings get more
			// points. Ring 1 uses step 60 and 512/60+1 = 9 points, while ring 14 and beyond use
			// step 8 and 65 points.
			int maxOffset = Math.max(64 - i * 4, 8);
			int maxSteps = 512 / maxOffset;
			for (int j = 0; j <= maxSteps; ++j)
			{
				// curPos is used as an angle in radians and carries on between rings, so each ring
				// does not restart at the same angle.
				curPos += maxOffset;
				int ex = object.fineX + (int) (Math.cos(curPos) * ((i * GunsAndGloryThread.TILE) / 3));
				int ey = object.fineY + (int) (Math.sin(curPos) * ((i * GunsAndGloryThread.TILE) / 3));
				if (GunsAndGloryThread.bgm.isCanyon(ex / GunsAndGloryThread.TILE, ey / GunsAndGloryThread.TILE))
				{
					GunsAndGloryThread.gom.addNewGameObject(new Explosion(ex, ey, object.fineZ, i * AOE_EXPLOSION_CIRCLE_DELAY));
				}
			}
		}
		// start sound
		Sound.playSound(R.raw.sound_explosion);
	}

	public static void createAoePoison(GameObject object, int range, int time)
	{
		// Uses the same ring layout as the explosion, but the rings are TILE/2 apart and each ring
		// has 128/step+1 points, for example 3 on ring 1.
		int maxCircles = (range / GunsAndGloryThread.TILE) * 2;
		int curPos = 0;
		for (int i = 1; i < maxCircles; ++i)
		{
			int maxOffset = Math.max(64 - i * 4, 8);
			int maxSteps = 128 / maxOffset;
			for (int j = 0; j <= maxSteps; ++j)
			{
				curPos += maxOffset;
				int ex = object.fineX + (int) (Math.cos(curPos) * ((i * GunsAndGloryThread.TILE) / 2));
				int ey = object.fineY + (int) (Math.sin(curPos) * ((i * GunsAndGloryThread.TILE) / 2));
				if (GunsAndGloryThread.bgm.isCanyon(ex / GunsAndGloryThread.TILE, ey / GunsAndGloryThread.TILE))
				{
					// Each puff gets the source position and range so it can later move itself
					// within that circle. Its z is fixed at 0.
					GunsAndGloryThread.gom.addNewGameObject(new Poison(ex, ey, 0, time, i * AOE_EXPLOSION_CIRCLE_DELAY, object.fineX, object.fineY, range));
				}
			}
		}
		// start sound
		Sound.playSound(R.raw.sound_explosion);
	}

	public static void createRocketSparkles(GameObject object)
	{
		GunsAndGloryThread.gom.addNewGameObject(new RocketSparkles(object.fineX, object.fineY, object.fineZ));
	}

}
