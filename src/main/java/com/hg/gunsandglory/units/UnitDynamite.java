/*
 * The trap is made ready in the constructor. onTap sets it off and starts the recovery, update
 * counts the recovery down through the shared recover of GameObjectUnit, and draw shows three
 * sticks, plus a reload bar while recovering. From the design row for its upgrade level it reads
 * row[5] as the blast radius, row[3] as the damage and row[8] as the reload time.
 */
package com.hg.gunsandglory.units;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.hg.gunsandglory.GameScreenActivity;
import com.hg.gunsandglory.fx.FxFactory;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.game.SfxManager;
import com.hg.gunsandglory.gamelogic.GameObjectEnemy;

/**
 * The dynamite trap on the street: a tap while it is ready blows it up, hurting every bandit within
 * its area; then it needs its reload time before it can be set off again.
 */
public class UnitDynamite extends GameObjectUnit
{
	UnitDynamite()
	{
		super(UNIT_DYNAMITE);
		// Special units skip hiring: the trap can go off as soon as it is placed.
		activityStatus = STATUS_READY;
	}

	@Override
	public void update(float dt)
	{
		recover(dt);
	}

	@Override
	public void onTap()
	{
		// A tap never leaves the trap selected, whether it goes off or not.
		clearSelection();
		if (activityStatus != STATUS_READY)
		{
			GameScreenActivity.instance.displayDialog(GameScreenActivity.DIALOG_ID_DYNAMITE_NOT_READY);
			return;
		}
		// row[5] is both the radius of the shown explosion and the radius of the enemy query, so
		// the effect covers the bandits that are hit.
		final int[] row = getRow();
		FxFactory.createAoeExplosion(this, row[5]);
		GunsAndGloryThread.sfxManager.requestSfx(SfxManager.SFX_EXPLOSION, fineX, fineY);
		for (GameObjectEnemy e : GunsAndGloryThread.gom.getEnemiesInRange(fineX, fineY, row[5]))
		{
			e.hit(row[3]);
		}
		// recover, called from update, lowers this timer and sets the trap ready once it reaches
		// zero or below.
		activityStatus = STATUS_RECOVERING;
		mTimer = row[8];
	}

	@Override
	public void draw(Canvas c, int camX, int camY)
	{
		final int ts = GunsAndGloryThread.realTilesize;
		final float x = (float) (fineX + camX) * ts / GunsAndGloryThread.TILE;
		final float y = (float) (fineY + camY) * ts / GunsAndGloryThread.TILE;
		sPaint.setStyle(Paint.Style.FILL);
		sPaint.setColor(getDrawColor());
		// three sticks
		for (int i = -1; i <= 1; i++)
		{
			sRect.set(x + i * ts * 0.12f - ts * 0.05f, y - ts * 0.25f, x + i * ts * 0.12f + ts * 0.05f, y + ts * 0.1f);
			c.drawRect(sRect, sPaint);
		}
		if (activityStatus == STATUS_RECOVERING)
		{
			// reload bar
			final float w = ts * 0.5f;
			// Share of the reload done: with a reload of 4000 ms and 1000 ms left this is 0.75.
			// The max keeps a timer that went below zero from pushing the bar past full.
			final float done = 1f - Math.max(0, mTimer) / getRow()[8];
			sPaint.setColor(0xFF400000);
			c.drawRect(x - w / 2, y + ts * 0.2f, x + w / 2, y + ts * 0.26f, sPaint);
			sPaint.setColor(0xFFFFD040);
			c.drawRect(x - w / 2, y + ts * 0.2f, x - w / 2 + w * done, y + ts * 0.26f, sPaint);
		}
	}
}
