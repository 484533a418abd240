/*
 * setImages copies seven kill counts and seven cash sums into fixed arrays and requests a redraw.
 * onDraw lays the seven groups out in a four-row grid: groups 0 to 3 fill the left column and 4 to
 * 6 the right.
 */
package com.hg.gunsandglory.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.hg.gunsandglory.gamelogic.GameObjectEnemy;
import com.hg.gunsandglory.gamelogic.WaveManager;
import com.hg.gunsandglory.graphics.SheriffStarWidget;

/**
 * The final stats picture: for each bandit group that was met, its figure, the number killed and
 * the cash they paid, in two columns.
 */
public class FinalDialogStatImage extends View
{
	/**
	 * Indexed by bandit group 0 to 6, the same index that translationTableGroupToUnit maps to a
	 * figure.
	 */
	private final int[] mKills = new int[7];
	private final int[] mCash = new int[7];
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FinalDialogStatImage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setImages(int kills0, int kills1, int kills2, int kills3, int kills4, int kills5, int kills6,
			int cash0, int cash1, int cash2, int cash3, int cash4, int cash5, int cash6)
	{
		int[] kills = { kills0, kills1, kills2, kills3, kills4, kills5, kills6 };
		int[] cash = { cash0, cash1, cash2, cash3, cash4, cash5, cash6 };
		System.arraycopy(kills, 0, mKills, 0, 7);
		System.arraycopy(cash, 0, mCash, 0, 7);
		// postInvalidate also works when the values are set from a thread other than the UI
		// thread.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas c)
	{
		super.onDraw(c);
		final float rowHeight = getHeight() / 4f;
		final float columnWidth = getWidth() / 2f;
		// Text height is 60% of a row.
		final float h = rowHeight * 0.6f;
		for (int i = 0; i < 7; i++)
		{
			// Integer division picks the column. Group 5, for example, gets column 1 and row 5 % 4
			// = 1, so its centre is 1.5 row heights down.
			float left = (i / 4) * columnWidth;
			float cy = (i % 4 + 0.5f) * rowHeight;
			GameObjectEnemy.drawFigure(c, mPaint, WaveManager.translationTableGroupToUnit[i], left + rowHeight * 0.5f, cy,
					rowHeight * 0.3f, false);
			SheriffStarWidget.drawHudText(c, String.valueOf(mKills[i]), left + columnWidth * 0.4f, cy, h);
			SheriffStarWidget.drawHudText(c, "$" + mCash[i], left + columnWidth * 0.75f, cy, h);
		}
	}
}
