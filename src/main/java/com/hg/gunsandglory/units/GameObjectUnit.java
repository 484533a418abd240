package com.hg.gunsandglory.units;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.hg.gunsandglory.GameScreenActivity;
import com.hg.gunsandglory.GunsAndGloryApp;
import com.hg.gunsandglory.datastorage.GameDesignData;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.game.Playfield;
import com.hg.gunsandglory.game.SfxManager;
import com.hg.gunsandglory.gamelogic.GameObject;

import jp.ixrono.gunsandglory.gp.R;

/**
 * A unit standing on the map: a gunman waiting to be hired or fighting, or a special unit (the
 * gambler, the dynamite trap). Its numbers are the row of its design data for its upgrade level.
 */
public abstract class GameObjectUnit extends GameObject
{
	public static final int STATUS_WAITING = 0;
	public static final int STATUS_IDLE = 1;
	public static final int STATUS_FIRING = 2;
	public static final int STATUS_RELOADING = 3;
	public static final int STATUS_READY = 4;
	public static final int STATUS_RECOVERING = 5;
	public static final int STATUS_SPECIAL_FIRING = 6;
	public static final int STATUS_SPECIAL_RELOADING = 7;

	public static final int UNIT_GAMBLER = 40;
	public static final int UNIT_DYNAMITE = 41;

	/** Unit type by map kind: map codes 96 + kind (waiting) and 104 + kind (already hired). */
	static final int[] KIND_TO_TYPE = { 1, 2, 3, 4, 5, 6, 35 };

	/**
	 * What a unit type is: its resources, look, sounds and design data. specialSfx -1: no special
	 * sound; explosive: its shots explode (FxFactory.createAoeExplosion over the area).
	 */
	static class UnitType
	{
		final int unitType, nameRes, portraitRes, hireRes, noCashRes, color, shotSfx, specialSfx;
		final boolean explosive;
		final int[][] data;

		UnitType(int unitType, int nameRes, int portraitRes, int hireRes, int noCashRes, int color,
				int shotSfx, int specialSfx, boolean explosive, int[][] data)
		{
			this.unitType = unitType;
			this.nameRes = nameRes;
			this.portraitRes = portraitRes;
			this.hireRes = hireRes;
			this.noCashRes = noCashRes;
			this.color = color;
			this.shotSfx = shotSfx;
			this.specialSfx = specialSfx;
			this.explosive = explosive;
			this.data = data;
		}
	}

	/**
	 * Filled by registerUnitTypes(). create() and the constructor look types up here, so
	 * registration must run before any unit is made.
	 */
	private static final HashMap<Integer, UnitType> sTypes = new HashMap<Integer, UnitType>();

	/**
	 * Shared by every unit's draw, so each draw sets style and colour before it paints.
	 */
	protected static final Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected static final RectF sRect = new RectF();

	public int unitType;
	public int costs, upgradeLevel, activityStatus;

	protected final UnitType mType;
	/** Time left in the current state (burst, reload, recovery), ms. */
	protected float mTimer;
	/** Time to the next shot of a burst, ms. */
	protected float mShotTimer;
	/** Time until the special attack is ready again, ms. */
	protected float mSpecialTimer;

	public static void registerUnitTypes()
	{
		register(new UnitType(1, R.string.T_UNIT_NAME_DESPERADO, R.drawable.portrait_gunslinger,
				R.string.T_UNIT_HIRE_DESPERADO, R.string.T_UNIT_NO_CASH_DESPERADO, 0xFF2F5FBF,
				SfxManager.SFX_SHOT, -1, false, GameDesignData.unitDesperadoData));
		register(new UnitType(2, R.string.T_UNIT_NAME_MEXICAN, R.drawable.portrait_mexican,
				R.string.T_UNIT_HIRE_MEXICAN, R.string.T_UNIT_NO_CASH_MEXICAN, 0xFFE08A1E,
				SfxManager.SFX_GATLING, -1, false, GameDesignData.unitMexicanData));
		register(new UnitType(3, R.string.T_UNIT_NAME_DESERTER, R.drawable.portrait_deserter,
				R.string.T_UNIT_HIRE_DESERTER, R.string.T_UNIT_NO_CASH_DESERTER, 0xFF4F6F2F,
				SfxManager.SFX_CANNON, -1, true, GameDesignData.unitDeserterData));
		register(new UnitType(4, R.string.T_UNIT_NAME_INDIAN, R.drawable.portrait_indian,
				R.string.T_UNIT_HIRE_INDIAN, R.string.T_UNIT_NO_CASH_INDIAN, 0xFFB0502A,
				SfxManager.SFX_ARROW, SfxManager.SFX_POISON_SPLASH, false, GameDesignData.unitIndianData));
		register(new UnitType(5, R.string.T_UNIT_NAME_SNIPER, R.drawable.oregon_dakota_portrait_calamity,
				R.string.T_UNIT_HIRE_SNIPER, R.string.T_UNIT_NO_CASH_SNIPER, 0xFF7A3FA0,
				SfxManager.SFX_RIFLE, SfxManager.SFX_RIFLE, false, GameDesignData.unitSniperData));
		register(new UnitType(6, R.string.T_UNIT_NAME_GRANDPA, R.drawable.oregon_dakota_portrait_geezer,
				R.string.T_UNIT_HIRE_GRANDPA, R.string.T_UNIT_NO_CASH_GRANDPA, 0xFF9A9A8A,
				SfxManager.SFX_SHOTGUN, SfxManager.SFX_SHOTGUN, false, GameDesignData.unitGrandpaData));
		register(new UnitType(35, R.string.T_UNIT_NAME_PYROMANIAC, R.drawable.portrait_pyromaniac,
				R.string.T_UNIT_HIRE_PYROMANIAC, R.string.T_UNIT_NO_CASH_PYROMANIAC, 0xFFD02020,
				SfxManager.SFX_EXPLOSION, SfxManager.SFX_ROCKET_LAUNCH, true, GameDesignData.unitPyromaniacData));
		register(new UnitType(UNIT_GAMBLER, R.string.T_SPECIAL_UNIT_NAME_01, R.drawable.portrait_gambler,
				0, 0, 0xFF1E7A3A, -1, -1, false, GameDesignData.unitGamblerData));
		register(new UnitType(UNIT_DYNAMITE, R.string.T_UNIT_NAME_DYNAMITE, R.drawable.oregon_dakota_portrait_dynamite,
				0, 0, 0xFFC01818, SfxManager.SFX_EXPLOSION, -1, true, GameDesignData.unitDynamiteData));
	}

	private static void register(UnitType type)
	{
		// A second type with the same number replaces the first.
		sTypes.put(type.unitType, type);
	}

	/** A new unit of the type, waiting to be hired (special units: ready). */
	static GameObjectUnit create(int unitType)
	{
		// Special units get their own classes and other registered types become gunmen. An
		// unregistered type gives null.
		if (unitType == UNIT_GAMBLER)
		{
			return new UnitGambler();
		}
		if (unitType == UNIT_DYNAMITE)
		{
			return new UnitDynamite();
		}
		UnitType type = sTypes.get(unitType);
		return type == null ? null : new UnitGunman(type);
	}

	public static GameObjectUnit createFromMapCode(int code, int tileX, int tileY)
	{
		GameObjectUnit unit = null;
		// Waiting codes 96..101 reach only indices 0..5 of KIND_TO_TYPE. Hired codes 104..110
		// reach all seven, and 110 gives type 35.
		if (code >= 96 && code <= 101)
		{
			unit = create(KIND_TO_TYPE[code - 96]);
		}
		else if (code >= 104 && code <= 110)
		{
			unit = create(KIND_TO_TYPE[code - 104]);
			// Placed already hired, so it fights without a hire() call. No cash is taken, and its
			// special timer starts at 0, so the first target gets the special attack.
			unit.activityStatus = STATUS_IDLE;
		}
		else if (code == 102)
		{
			unit = create(UNIT_GAMBLER);
		}
		else if (code == 103)
		{
			unit = create(UNIT_DYNAMITE);
		}
		if (unit != null)
		{
			// This is the centre of the tile in fine units: tile 3 gives 3 * TILE + TILE / 2.
			unit.fineX = tileX * GunsAndGloryThread.TILE + GunsAndGloryThread.TILE / 2;
			unit.fineY = tileY * GunsAndGloryThread.TILE + GunsAndGloryThread.TILE / 2;
		}
		return unit;
	}

	protected GameObjectUnit(int unitType)
	{
		this.unitType = unitType;
		mType = sTypes.get(unitType);
		// Column 1 of the first row is the hire price. Upgrades later set costs from column 2.
		costs = mType.data[0][1];
	}

	public boolean isHired()
	{
		return activityStatus != STATUS_WAITING;
	}

	/** The row of the design data for the current upgrade level. */
	protected int[] getRow()
	{
		return mType.data[upgradeLevel];
	}

	/**
	 * Waiting: asks to hire it (or tells that cash is short). Hired: selects it for the unit info
	 * panel and the upgrade sign.
	 */
	public void onTap()
	{
		GunsAndGloryThread.selectedUnit = this;
		if (isHired())
		{
			GunsAndGloryThread.sfxManager.playTypicalSound(unitType);
			return;
		}
		GunsAndGloryThread.askedForHireUnit = this;
		// hire() does not check the cash itself. The dialog choice here is where the price is
		// compared.
		GameScreenActivity.instance.displayDialog(GunsAndGloryThread.cash >= costs
				? GameScreenActivity.DIALOG_ID_ASK_FOR_HIRE : GameScreenActivity.DIALOG_ID_NOT_ENOUGH_CASH);
	}

	/** Pays the hire price from the cash; the unit joins the fight. */
	public void hire()
	{
		GunsAndGloryThread.cash -= costs;
		Playfield.setCashHud(GunsAndGloryThread.cash);
		activityStatus = STATUS_IDLE;
		mTimer = 0;
		// After hiring, the special attack starts on its full reload instead of being ready at
		// once.
		mSpecialTimer = getRow()[10];
		GunsAndGloryThread.sfxManager.playTypicalSound(unitType);
	}

	/** Moves to the next row; costs becomes that upgrade's price, which the caller charges. */
	public void upgradeUnit()
	{
		upgradeLevel++;
		// From now on costs holds this upgrade's price, not the hire price.
		costs = getRow()[2];
		// A new row with a shorter special reload cuts the time left. A longer one never extends
		// it.
		mSpecialTimer = Math.min(mSpecialTimer, getRow()[10]);
		GunsAndGloryThread.sfxManager.playTypicalSound(unitType);
	}

	public boolean isUpgradePossible(int maxUpgrades)
	{
		// Bounded both by the caller's cap and by the number of rows in the table.
		return isHired() && upgradeLevel < maxUpgrades && upgradeLevel + 1 < mType.data.length;
	}

	public int getPriceForUpgrade()
	{
		// Clamped so a fully upgraded unit returns the last row's price instead of reading past
		// the table.
		return mType.data[Math.min(upgradeLevel + 1, mType.data.length - 1)][2];
	}

	/** The upgrade dialog's question, or why the upgrade cannot be bought. */
	public String getUpgradeText(boolean upgradePossible)
	{
		return GunsAndGloryApp.getApplication().getString(upgradePossible
				? R.string.T_UNIT_UPGRADE_QUESTION : R.string.T_UNIT_UPGRADE_NOT_ENOUGH_CASH);
	}

	public int[][] getGameDesignData()
	{
		return mType.data;
	}

	public int getUnitNameResId()
	{
		return mType.nameRes;
	}

	public int getPortraitResId()
	{
		return mType.portraitRes;
	}

	public int getHireStringResId()
	{
		return mType.hireRes;
	}

	public int getNotEnoughCashStringResId()
	{
		return mType.noCashRes;
	}

	/** Drops the selection, as a tap on a special unit selects nothing. */
	protected static void clearSelection()
	{
		GunsAndGloryThread.selectedUnit = null;
	}

	/** A special unit's recovery: ready again once its timer has run out. */
	protected void recover(float dt)
	{
		if (activityStatus == STATUS_RECOVERING)
		{
			mTimer -= dt;
			if (mTimer <= 0)
			{
				activityStatus = STATUS_READY;
			}
		}
	}

	/** The unit's colour, darkened to half while it waits or recovers. */
	protected int getDrawColor()
	{
		int c = mType.color;
		if (activityStatus == STATUS_WAITING || activityStatus == STATUS_RECOVERING)
		{
			// Halves each colour channel and keeps alpha opaque. The mask drops bits the shift
			// moves into the neighbouring channel. Example: 0xFF2F5FBF becomes 0xFF172F5F.
			c = 0xFF000000 | ((c >> 1) & 0x7F7F7F);
		}
		return c;
	}

	@Override
	public void draw(Canvas c, int camX, int camY)
	{
		final int ts = GunsAndGloryThread.realTilesize;
		// Position in fine units plus the camera offset, scaled to pixels by realTilesize / TILE.
		final float x = (float) (fineX + camX) * ts / GunsAndGloryThread.TILE;
		final float y = (float) (fineY + camY) * ts / GunsAndGloryThread.TILE;
		final float r = ts * 0.28f;
		sPaint.setStyle(Paint.Style.FILL);
		sPaint.setColor(0x50000000);
		sRect.set(x - r, y + r * 0.6f, x + r, y + r * 1.1f);
		c.drawOval(sRect, sPaint);
		sPaint.setColor(getDrawColor());
		c.drawCircle(x, y, r, sPaint);
		// the hat
		sPaint.setColor(isHired() ? 0xFF3A2410 : 0xFF1D1208);
		sRect.set(x - r * 1.1f, y - r * 0.85f, x + r * 1.1f, y - r * 0.6f);
		c.drawRect(sRect, sPaint);
		sRect.set(x - r * 0.55f, y - r * 1.4f, x + r * 0.55f, y - r * 0.6f);
		c.drawRect(sRect, sPaint);
		// one gold dot per upgrade
		sPaint.setColor(0xFFFFD040);
		for (int i = 0; i < upgradeLevel; i++)
		{
			// Dots are 0.7 r apart, starting at the left edge of the body.
			c.drawCircle(x - r + i * r * 0.7f, y + r * 1.3f, r * 0.2f, sPaint);
		}
		if (GunsAndGloryThread.selectedUnit == this && isHired())
		{
			sPaint.setStyle(Paint.Style.STROKE);
			sPaint.setStrokeWidth(Math.max(1, ts / 20f));
			sPaint.setColor(0x80FFFFFF);
			// The range in column 4 is in fine units, so it is converted to pixels like the
			// position.
			c.drawCircle(x, y, (float) getRow()[4] * ts / GunsAndGloryThread.TILE, sPaint);
			// Back to FILL for the next user of the shared paint.
			sPaint.setStyle(Paint.Style.FILL);
		}
	}

	public void writeState(DataOutputStream out) throws IOException
	{
		// readState() reads these fields in exactly this order, so both sides must change
		// together.
		out.writeInt(unitType);
		out.writeInt(fineX);
		out.writeInt(fineY);
		out.writeInt(costs);
		out.writeInt(upgradeLevel);
		out.writeInt(activityStatus);
		out.writeFloat(mTimer);
		out.writeFloat(mShotTimer);
		out.writeFloat(mSpecialTimer);
	}

	public static GameObjectUnit readState(DataInputStream in) throws IOException
	{
		// The type is read first because it picks the class. The stored costs, level, status and
		// timers then overwrite what create() set.
		GameObjectUnit unit = create(in.readInt());
		unit.fineX = in.readInt();
		unit.fineY = in.readInt();
		unit.costs = in.readInt();
		unit.upgradeLevel = in.readInt();
		unit.activityStatus = in.readInt();
		unit.mTimer = in.readFloat();
		unit.mShotTimer = in.readFloat();
		unit.mSpecialTimer = in.readFloat();
		return unit;
	}
}
