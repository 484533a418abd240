package com.hg.gunsandglory.units;

import java.util.ArrayList;

import com.hg.gunsandglory.fx.FxFactory;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.game.SfxManager;
import com.hg.gunsandglory.gamelogic.GameObjectEnemy;

/**
 * A hired gun. Idle, it looks for the bandit in range that has come farthest down the street and
 * opens a burst (fire time) of shots (speed: shots a minute), then reloads. When its special
 * reload has run out, the next burst is its special attack instead.
 */
public class UnitGunman extends GameObjectUnit
{
	/**
	 * Kept between frames so a burst stays on one bandit while findTarget() still finds it in
	 * range.
	 */
	private GameObjectEnemy mTarget;

	UnitGunman(UnitType type)
	{
		super(type.unitType);
	}

	@Override
	public void update(float dt)
	{
		if (!isHired())
		{
			return;
		}
		final int[] row = getRow();
		// Counts down in every state, including during bursts and reloads.
		if (mSpecialTimer > 0)
		{
			mSpecialTimer -= dt;
		}
		switch (activityStatus)
		{
			case STATUS_IDLE:
				if (findTarget(row))
				{
					mTimer = row[7];
					// Column 10 is the special reload. A value of 0 means the type has no special
					// attack.
					if (row[10] > 0 && mSpecialTimer <= 0)
					{
						activityStatus = STATUS_SPECIAL_FIRING;
						mSpecialTimer = row[10];
						fireSpecial(row);
					}
					else
					{
						activityStatus = STATUS_FIRING;
						mShotTimer = 0;
						// With mShotTimer at 0, the first shot goes off at once.
						updateBurst(row, 0);
					}
				}
				break;
			case STATUS_FIRING:
				updateBurst(row, dt);
				break;
			case STATUS_SPECIAL_FIRING:
				// The special attack keeps the unit busy for the fire time, then it reloads for
				// column 8.
				mTimer -= dt;
				if (mTimer <= 0)
				{
					activityStatus = STATUS_SPECIAL_RELOADING;
					mTimer = row[8];
				}
				break;
			case STATUS_RELOADING:
			case STATUS_SPECIAL_RELOADING:
				mTimer -= dt;
				if (mTimer <= 0)
				{
					activityStatus = STATUS_IDLE;
				}
				break;
		}
	}

	/** Fires the shots that are due; the burst ends, and reloading starts, when its time is up or no bandit is left in range. */
	private void updateBurst(int[] row, float dt)
	{
		mTimer -= dt;
		mShotTimer -= dt;
		// Fires several shots in one frame when dt spans several intervals. Adding the interval
		// keeps the leftover time, so the rate holds. Example: 120 shots a minute gives 500 ms
		// between shots.
		while (mShotTimer <= 0 && mTimer > 0)
		{
			if (!findTarget(row))
			{
				// No bandit is left, so the burst ends early and reloading starts.
				mTimer = 0;
				break;
			}
			shoot(row);
			mShotTimer += 60000f / row[0];
		}
		if (mTimer <= 0)
		{
			activityStatus = STATUS_RELOADING;
			mTimer = row[8];
		}
	}

	/** Keeps the target while it lives in range, else takes the one farthest down the street. */
	private boolean findTarget(int[] row)
	{
		ArrayList<GameObjectEnemy> enemies = GunsAndGloryThread.gom.getEnemiesInRange(fineX, fineY, row[4]);
		if (mTarget != null && enemies.contains(mTarget))
		{
			return true;
		}
		mTarget = null;
		for (GameObjectEnemy e : enemies)
		{
			// The largest distance is the bandit farthest down the street. Ties keep the first one
			// found.
			if (mTarget == null || e.distance > mTarget.distance)
			{
				mTarget = e;
			}
		}
		return mTarget != null;
	}

	/** A normal shot: damage to the target, or with an area to every bandit in it. */
	private void shoot(int[] row)
	{
		// shoot() and fireSpecial() run only right after findTarget() returned true, so mTarget is
		// set.
		GunsAndGloryThread.sfxManager.requestSfx(mType.shotSfx, fineX, fineY);
		if (row[5] > 0)
		{
			if (mType.explosive)
			{
				// The explosion effect is only for explosive types. The area damage applies either
				// way.
				FxFactory.createAoeExplosion(mTarget, row[5]);
			}
			for (GameObjectEnemy e : GunsAndGloryThread.gom.getEnemiesInRange(mTarget.fineX, mTarget.fineY, row[5]))
			{
				e.hit(row[3]);
			}
		}
		else
		{
			mTarget.hit(row[3]);
		}
	}

	/**
	 * The special attack: damage, stun and poison to the target, or with a special area to every
	 * bandit in it; a rocket (sparkles at launch, explosion) or a poison cloud shows it.
	 */
	private void fireSpecial(int[] row)
	{
		final int area = row[6];
		GunsAndGloryThread.sfxManager.requestSfx(mType.specialSfx, fineX, fineY);
		// Rocket types show the launch and the explosion. Other types show a poison cloud only
		// when they poison and have an area.
		if (mType.specialSfx == SfxManager.SFX_ROCKET_LAUNCH)
		{
			FxFactory.createRocketSparkles(this);
			FxFactory.createAoeExplosion(mTarget, area);
			GunsAndGloryThread.sfxManager.requestSfx(SfxManager.SFX_ROCKET_EXPLOSION, mTarget.fineX, mTarget.fineY);
		}
		else if (row[14] > 0 && area > 0)
		{
			FxFactory.createAoePoison(mTarget, area, row[15]);
		}
		ArrayList<GameObjectEnemy> victims;
		if (area > 0)
		{
			victims = GunsAndGloryThread.gom.getEnemiesInRange(mTarget.fineX, mTarget.fineY, area);
		}
		else
		{
			// Without a special area, only the target is hit.
			victims = new ArrayList<GameObjectEnemy>();
			victims.add(mTarget);
		}
		for (GameObjectEnemy e : victims)
		{
			if (row[13] > 0)
			{
				e.stun(row[13]);
			}
			if (row[14] > 0)
			{
				e.poison(row[14], row[15]);
			}
			e.hit(row[3]);
		}
	}
}
