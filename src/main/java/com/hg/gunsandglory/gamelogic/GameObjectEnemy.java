/*
 * Models one bandit on its street. update applies poison first, then stun, then walking. The
 * bandit leaves play in one of two ways: hit drops hp to 0 and die pays the reward, or it walks
 * past the street's end and costs lives. Both ways clear the alive flag, tell the wave manager and
 * dispose the object, and isAlive then blocks every later call. Its stats come from row type - 1
 * of the enemy design table: column 1 is walking rate, column 2 is reward, column 3 is lives
 * taken.
 */
package com.hg.gunsandglory.gamelogic;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.hg.gunsandglory.datastorage.GameDesignData;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.game.Playfield;
import com.hg.gunsandglory.game.SfxManager;

/**
 * A bandit walking the street from its entry to its exit. One that gets through costs lives, a
 * killed one pays its reward.
 */
public class GameObjectEnemy extends GameObject
{
	/** Body colours by kind (type - 1). */
	private static final int[] COLORS = {
		0xFF8B5A2B, 0xFF303030, 0xFFC8A060, 0xFF6B2E1E, 0xFFB03020, 0xFF7A6A50, 0xFF202060
	};
	private static final Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public int type;
	public int wave;
	public int street;
	public int hp, maxHp;
	/** Fine units walked along the street. */
	public int distance;
	/** Sideways offset from the street's middle, fine units. */
	public int lane;
	public int stunTime, poisonTime, poisonDamagePerSecond;
	/**
	 * Fraction of a hit point of poison damage not yet dealt, carried between frames so that low
	 * rates still add up.
	 */
	private float mPoisonCarry;
	private int mAnimation;
	private boolean mAlive = true;

	public GameObjectEnemy(int type, int wave, int hp, int street, int lane)
	{
		this.type = type;
		this.wave = wave;
		this.street = street;
		this.hp = hp;
		this.maxHp = hp;
		this.lane = lane;
		// Places the bandit for distance 0; readState places it again once the saved distance is
		// set.
		GunsAndGloryThread.ed.placeOnStreet(this);
	}

	public boolean isAlive()
	{
		return mAlive && !disposed;
	}

	public void hit(int damage)
	{
		// Once the bandit is dead or gone, hits are ignored, so die and its reward run only once.
		if (!isAlive())
		{
			return;
		}
		hp -= damage;
		if (hp <= 0)
		{
			die();
		}
	}

	private void die()
	{
		mAlive = false;
		int reward = GameDesignData.enemyDesignData[type - 1][2];
		GunsAndGloryThread.cash += reward;
		GunsAndGloryThread.cashMade += reward;
		GunsAndGloryThread.ed.enemyKillList[type - 1]++;
		Playfield.setCashHud(GunsAndGloryThread.cash);
		GunsAndGloryThread.sfxManager.requestSfx(type == 6 ? SfxManager.SFX_WAGON_DESTROYED : SfxManager.SFX_MAN_DOWN, fineX, fineY);
		GunsAndGloryThread.wm.enemyGone(this);
		dispose();
	}

	public void poison(int damagePerSecond, int time)
	{
		if (isAlive())
		{
			// A new poison never weakens a running one: the stronger rate and the longer time are
			// each kept on their own.
			poisonDamagePerSecond = Math.max(poisonDamagePerSecond, damagePerSecond);
			poisonTime = Math.max(poisonTime, time);
		}
	}

	public void stun(int time)
	{
		if (isAlive())
		{
			stunTime = Math.max(stunTime, time);
		}
	}

	@Override
	public void update(float dt)
	{
		if (!isAlive())
		{
			return;
		}
		if (poisonTime > 0)
		{
			// Poison acts for no longer than its time left. Example: 30 per second over 20 ms
			// frames adds 0.6, deals 0 and carries 0.6; the next frame reaches 1.2, deals 1 and
			// carries 0.2.
			float step = Math.min(dt, poisonTime);
			poisonTime -= step;
			mPoisonCarry += poisonDamagePerSecond * step / 1000f;
			int damage = (int) mPoisonCarry;
			mPoisonCarry -= damage;
			if (poisonTime <= 0)
			{
				poisonDamagePerSecond = 0;
			}
			hit(damage);
			// If the poison killed the bandit, it must neither move nor count as getting through.
			if (!isAlive())
			{
				return;
			}
		}
		if (stunTime > 0)
		{
			// A stunned bandit neither animates nor walks until its stun time drops to 0 or below.
			stunTime -= dt;
			return;
		}
		mAnimation += dt;
		// Column 1 scaled by dt / 1000 and truncated; for example, 3840 with dt 16 adds 61 fine
		// units.
		distance += (int) (GameDesignData.enemyDesignData[type - 1][1] * dt / 1000f);
		if (!GunsAndGloryThread.ed.placeOnStreet(this))
		{
			// reached the street's end
			mAlive = false;
			GunsAndGloryThread.lives = Math.max(0, GunsAndGloryThread.lives - GameDesignData.enemyDesignData[type - 1][3]);
			Playfield.instance.setLivesHud(GunsAndGloryThread.lives);
			GunsAndGloryThread.wm.enemyGone(this);
			dispose();
		}
	}

	@Override
	public void draw(Canvas c, int camX, int camY)
	{
		if (!isAlive())
		{
			return;
		}
		final int ts = GunsAndGloryThread.realTilesize;
		final float x = (float) (fineX + camX) * ts / GunsAndGloryThread.TILE;
		// two-frame walk: the body bobs while walking, not while stunned
		final float bob = stunTime > 0 ? 0 : ((mAnimation / 150) % 2) * ts / 16f;
		// The bob lifts the figure by ts / 16 in every other 150 ms slice of animation time, which
		// is 4 pixels with ts 64.
		final float y = (float) (fineY + camY) * ts / GunsAndGloryThread.TILE - bob;
		final float r = ts * (type >= 6 ? 0.38f : 0.22f);
		if (x < -ts || y < -ts || x > c.getWidth() + ts || y > c.getHeight() + ts)
		{
			return;
		}
		drawFigure(c, sPaint, type, x, y, r, poisonTime > 0);
		if (stunTime > 0)
		{
			sPaint.setStyle(Paint.Style.STROKE);
			sPaint.setStrokeWidth(Math.max(1, ts / 16f));
			sPaint.setColor(0xFFFFE040);
			c.drawCircle(x, y - r * 1.6f, r * 0.5f, sPaint);
			sPaint.setStyle(Paint.Style.FILL);
		}
		if (hp < maxHp)
		{
			final float w = ts * 0.5f;
			final float top = y - r * 1.8f;
			sPaint.setColor(0xFF400000);
			c.drawRect(x - w / 2, top, x + w / 2, top + ts / 12f, sPaint);
			sPaint.setColor(0xFF30E030);
			// The green part is hp / maxHp of the bar: hp 30 of 60 with ts 64 fills 16 of 32
			// pixels.
			c.drawRect(x - w / 2, top, x - w / 2 + w * hp / maxHp, top + ts / 12f, sPaint);
		}
	}

	/**
	 * Draws a bandit of a kind as plain shapes around (x, y): a shadow, then a wagon or a body with
	 * a hat.
	 */
	public static void drawFigure(Canvas c, Paint p, int type, float x, float y, float r, boolean poisoned)
	{
		p.setStyle(Paint.Style.FILL);
		p.setColor(0x50000000);
		c.drawOval(x - r, y + r * 0.6f, x + r, y + r * 1.1f, p);
		p.setColor(poisoned ? 0xFF60A030 : COLORS[type - 1]);
		if (type == 6)
		{
			c.drawRect(x - r, y - r * 0.7f, x + r, y + r * 0.5f, p);
			p.setColor(0xFF202020);
			c.drawCircle(x - r * 0.6f, y + r * 0.5f, r * 0.3f, p);
			c.drawCircle(x + r * 0.6f, y + r * 0.5f, r * 0.3f, p);
		}
		else
		{
			c.drawCircle(x, y, r, p);
			p.setColor(0xFF1A1008);
			c.drawRect(x - r * 1.1f, y - r * 0.85f, x + r * 1.1f, y - r * 0.6f, p);
			c.drawRect(x - r * 0.55f, y - r * 1.4f, x + r * 0.55f, y - r * 0.6f, p);
		}
	}

	public void writeState(DataOutputStream out) throws IOException
	{
		// readState reads the fields in this same order, and the first four feed the constructor's
		// type, wave, hp and street.
		out.writeInt(type);
		out.writeInt(wave);
		out.writeInt(hp);
		out.writeInt(street);
		out.writeInt(maxHp);
		out.writeInt(distance);
		out.writeInt(lane);
		out.writeInt(stunTime);
		out.writeInt(poisonTime);
		out.writeInt(poisonDamagePerSecond);
	}

	public static GameObjectEnemy readState(DataInputStream in) throws IOException
	{
		// Poison carry and animation time are not stored, so they restart at zero.
		GameObjectEnemy e = new GameObjectEnemy(in.readInt(), in.readInt(), in.readInt(), in.readInt(), 0);
		e.maxHp = in.readInt();
		e.distance = in.readInt();
		e.lane = in.readInt();
		e.stunTime = in.readInt();
		e.poisonTime = in.readInt();
		e.poisonDamagePerSecond = in.readInt();
		GunsAndGloryThread.ed.placeOnStreet(e);
		return e;
	}
}
