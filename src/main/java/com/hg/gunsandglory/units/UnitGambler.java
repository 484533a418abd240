package com.hg.gunsandglory.units;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.hg.gunsandglory.GameScreenActivity;
import com.hg.gunsandglory.datastorage.GameDesignData;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.game.Playfield;
import com.hg.gunsandglory.util.Util;

import jp.ixrono.gunsandglory.gp.R;

/**
 * The gambler: for his stake (requiredCash) he plays a hand of poker for the player, who wins the
 * prize of the hand drawn. Afterwards he needs his recovery time (reload) before the next game.
 */
public class UnitGambler extends GameObjectUnit
{
	/** Result texts by the result index of GameDesignData.gamblerResultData. */
	static final int[] RESULT_TEXTS = {
		R.string.T_SPECIAL_UNIT_RESULT_00, R.string.T_SPECIAL_UNIT_RESULT_01, R.string.T_SPECIAL_UNIT_RESULT_02,
		R.string.T_SPECIAL_UNIT_RESULT_03, R.string.T_SPECIAL_UNIT_RESULT_04, R.string.T_SPECIAL_UNIT_RESULT_05,
		R.string.T_SPECIAL_UNIT_RESULT_06, R.string.T_SPECIAL_UNIT_RESULT_07, R.string.T_SPECIAL_UNIT_RESULT_08,
		R.string.T_SPECIAL_UNIT_RESULT_09, R.string.T_SPECIAL_UNIT_RESULT_10
	};

	/**
	 * The stake, from column 1 of the gambler's row, read once at construction.
	 */
	public int requiredCash;
	/**
	 * Shown until the first hand is played.
	 */
	public int resultText = R.string.T_SPECIAL_UNIT_RESULT_10;
	public int wonCash;

	UnitGambler()
	{
		super(UNIT_GAMBLER);
		activityStatus = STATUS_READY;
		requiredCash = getRow()[1];
	}

	@Override
	public void update(float dt)
	{
		recover(dt);
	}

	@Override
	public void onTap()
	{
		clearSelection();
		// Remembered so the dialog shown next can call playCards() on this gambler.
		GunsAndGloryThread.askedGambler = this;
		int dialog;
		if (activityStatus != STATUS_READY)
		{
			dialog = GameScreenActivity.DIALOG_ID_GAMBLER_NOT_READY;
		}
		else if (GunsAndGloryThread.cash >= requiredCash)
		{
			dialog = GameScreenActivity.DIALOG_ID_GAMBLER_READY;
		}
		else
		{
			dialog = GameScreenActivity.DIALOG_ID_GAMBLER_NOT_ENOUGH_CASH;
		}
		GameScreenActivity.instance.displayDialog(dialog);
	}

	/**
	 * Takes the stake, draws the hand's result with the game's random source, pays its prize and
	 * starts the recovery; the ready dialog then shows the hand. Only a ready gambler plays.
	 */
	public void playCards()
	{
		// A second call during recovery takes no stake and draws no hand.
		if (activityStatus != STATUS_READY)
		{
			return;
		}
		// Weighted draw where column 0 of each result row is its chance out of 100. With weights
		// 50, 30 and 20, a roll of 65 leaves 15 after the first row and -15 after the second, so
		// the second row wins. If the weights sum to less than 100, a high roll ends on the last
		// row.
		int roll = GunsAndGloryThread.random.nextInt(100);
		int[] result = GameDesignData.gamblerResultData[0];
		for (int[] r : GameDesignData.gamblerResultData)
		{
			result = r;
			roll -= r[0];
			if (roll < 0)
			{
				break;
			}
		}
		resultText = RESULT_TEXTS[result[1]];
		wonCash = result[2];
		// Net change: a stake of 100 and a prize of 250 add 150, and a prize of 0 just loses the
		// stake.
		GunsAndGloryThread.cash += wonCash - requiredCash;
		Playfield.setCashHud(GunsAndGloryThread.cash);
		activityStatus = STATUS_RECOVERING;
		mTimer = getRow()[8];
		// The cards are animated only when the dialog exists. The cash and recovery are applied
		// either way.
		if (GunsAndGloryThread.gamblerDialog != null)
		{
			GunsAndGloryThread.gamblerDialog.animateRevealingCards();
		}
	}

	public int getTextReadyResId()
	{
		// Picks one of two ready texts at random.
		return Util.random(2) == 0 ? R.string.T_SPECIAL_UNIT_USE_01 : R.string.T_SPECIAL_UNIT_USE_02;
	}

	@Override
	public void draw(Canvas c, int camX, int camY)
	{
		final int ts = GunsAndGloryThread.realTilesize;
		final float x = (float) (fineX + camX) * ts / GunsAndGloryThread.TILE;
		final float y = (float) (fineY + camY) * ts / GunsAndGloryThread.TILE;
		// his card table, with a card on it while he is ready
		sPaint.setStyle(Paint.Style.FILL);
		sPaint.setColor(0xFF5A3A1A);
		sRect.set(x - ts * 0.4f, y, x + ts * 0.4f, y + ts * 0.3f);
		c.drawRect(sRect, sPaint);
		sPaint.setColor(getDrawColor());
		sRect.set(x - ts * 0.35f, y + ts * 0.03f, x + ts * 0.35f, y + ts * 0.25f);
		c.drawRect(sRect, sPaint);
		if (activityStatus == STATUS_READY)
		{
			sPaint.setColor(0xFFFFFFFF);
			sRect.set(x - ts * 0.08f, y + ts * 0.06f, x + ts * 0.08f, y + ts * 0.22f);
			c.drawRect(sRect, sPaint);
		}
		sPaint.setColor(0xFF202020);
		c.drawCircle(x, y - ts * 0.15f, ts * 0.2f, sPaint);
	}
}
