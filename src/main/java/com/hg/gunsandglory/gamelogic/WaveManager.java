package com.hg.gunsandglory.gamelogic;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import com.hg.gunsandglory.datastorage.GameDesignData;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.game.Playfield;

import jp.ixrono.gunsandglory.gp.R;

/**
 * Runs the waves of a level: the countdown before each wave, the bandits each wave sends one after
 * another, and the bonus for every wave that is beaten.
 */
public class WaveManager
{
	/** Bandit group (index of the kill list and of a wave's counts) to enemy type, 1-based. */
	public static int[] translationTableGroupToUnit = { 1, 2, 3, 4, 5, 6, 7 };
	/** Set when a countdown starts, so the HUD turns the countdown sign in. */
	public static boolean mBrandNewWave;

	private final int mLevel;
	private final int[][] mWaves;
	private int mNextWave;
	private float mCountdown;
	private boolean mCountdownActive;
	private float mSpawnTimer;
	/** Bandits still to come: group and wave, in pairs. */
	private final ArrayList<int[]> mSpawnQueue = new ArrayList<int[]>();
	/** Bandits of each wave not yet killed or through. */
	private final int[] mRemaining;

	public WaveManager(int level)
	{
		mLevel = level;
		mWaves = GameDesignData.waveData[level - 1];
		mRemaining = new int[mWaves.length];
		// Level columns used here, all timed in the same milliseconds as dt: 7 is the first
		// countdown, 3 the pause between waves, 4 the gap between bandits, and 6 the wave bonus.
		startCountdown(levelData(7));
	}

	private int levelData(int column)
	{
		return GameDesignData.gameDesignData[mLevel - 1][column];
	}

	public int getMaxWave()
	{
		return mWaves.length;
	}

	private void startCountdown(int time)
	{
		mCountdown = time;
		mCountdownActive = true;
		mBrandNewWave = true;
	}

	/** Seconds until the next wave, 0 while no countdown runs. */
	public int getWaveCountdown()
	{
		// Rounds up, so 2500 ms shows 3 and 1 ms shows 1.
		return mCountdownActive ? (int) Math.ceil(mCountdown / 1000f) : 0;
	}

	/** Text of the level's wave message. */
	public int getCurrentText()
	{
		// names of levels above 10 are numbered three higher, as in the level overview
		int number = mLevel <= 10 ? mLevel : mLevel + 3;
		try
		{
			// The number is padded to two digits, so level 7 gives T_LEVEL_INFO_07 and level 12
			// gives T_LEVEL_INFO_15. A missing field falls back to the help text.
			Field f = R.string.class.getField("T_LEVEL_INFO_" + (number < 10 ? "0" : "") + number);
			return f.getInt(null);
		}
		catch (Exception e)
		{
			return R.string.T_IA_HELP_01;
		}
	}

	public int getCurrentImage()
	{
		return R.drawable.portrait_sheriff;
	}

	/** The countdown button: the next wave comes now. */
	public void accelerateDelay()
	{
		if (mCountdownActive)
		{
			mCountdown = 0;
		}
	}

	public void update(float dt)
	{
		if (mCountdownActive)
		{
			mCountdown -= dt;
			if (mCountdown <= 0)
			{
				startWave();
			}
		}
		if (!mSpawnQueue.isEmpty())
		{
			mSpawnTimer -= dt;
			// One long frame can spawn several bandits. The overshoot is carried over: with a
			// timer of -50 and a gap of 800, the next bandit comes in 750.
			while (mSpawnTimer <= 0 && !mSpawnQueue.isEmpty())
			{
				int[] next = mSpawnQueue.remove(0);
				GunsAndGloryThread.ed.spawnEnemy(translationTableGroupToUnit[next[0]], next[1]);
				mSpawnTimer += levelData(4);
			}
			// The next countdown starts only after the last bandit of this wave has left the
			// queue.
			if (mSpawnQueue.isEmpty() && mNextWave < mWaves.length)
			{
				startCountdown(levelData(3));
			}
		}
	}

	private void startWave()
	{
		mCountdownActive = false;
		mCountdown = 0;
		int w = mNextWave++;
		GunsAndGloryThread.wave = w;
		int[] counts = mWaves[w];
		int left = 0;
		int[] todo = counts.clone();
		for (int c : counts)
		{
			left += c;
		}
		mRemaining[w] += left;
		// the kinds come mixed, drawn by the saved random source
		while (left > 0)
		{
			// Each bandit still to place is equally likely to be drawn. With counts {2, 1}, a pick
			// of 2 passes group 0 and lands on group 1.
			int pick = GunsAndGloryThread.random.nextInt(left);
			int group = 0;
			while (pick >= todo[group])
			{
				pick -= todo[group++];
			}
			todo[group]--;
			left--;
			mSpawnQueue.add(new int[] { group, w });
		}
		// The first bandit of the new wave comes on the next update that finds its timer at or
		// below 0.
		if (mSpawnTimer < 0)
		{
			mSpawnTimer = 0;
		}
		// A wave with no bandits at all starts the next countdown here, because update only does
		// so while the queue has entries.
		if (mSpawnQueue.isEmpty() && mNextWave < mWaves.length)
		{
			startCountdown(levelData(3));
		}
		GunsAndGloryThread.onWaveStarted();
	}

	/** A bandit of the wave was killed or got through. */
	public void enemyGone(GameObjectEnemy e)
	{
		// Paid once per wave, whether the last bandit was killed or got through, but only while
		// lives remain.
		if (--mRemaining[e.wave] == 0 && GunsAndGloryThread.lives > 0)
		{
			GunsAndGloryThread.cash += levelData(6);
			GunsAndGloryThread.cashMade += levelData(6);
			Playfield.setCashHud(GunsAndGloryThread.cash);
		}
	}

	public boolean isLevelCleared()
	{
		// The level is cleared only once every wave has started, the queue is empty and no wave
		// has bandits left.
		if (mNextWave < mWaves.length || !mSpawnQueue.isEmpty())
		{
			return false;
		}
		for (int r : mRemaining)
		{
			if (r > 0)
			{
				return false;
			}
		}
		return true;
	}

	public void writeState(DataOutputStream out) throws IOException
	{
		out.writeInt(mNextWave);
		out.writeFloat(mCountdown);
		out.writeBoolean(mCountdownActive);
		out.writeFloat(mSpawnTimer);
		out.writeInt(mSpawnQueue.size());
		for (int[] s : mSpawnQueue)
		{
			out.writeInt(s[0]);
			out.writeInt(s[1]);
		}
		// The number of waves is not written; readState takes it from the level, so a save must be
		// read by a manager for the same level.
		for (int r : mRemaining)
		{
			out.writeInt(r);
		}
	}

	public void readState(DataInputStream in) throws IOException
	{
		mNextWave = in.readInt();
		mCountdown = in.readFloat();
		mCountdownActive = in.readBoolean();
		mSpawnTimer = in.readFloat();
		mSpawnQueue.clear();
		for (int n = in.readInt(); n > 0; n--)
		{
			mSpawnQueue.add(new int[] { in.readInt(), in.readInt() });
		}
		for (int i = 0; i < mRemaining.length; i++)
		{
			mRemaining[i] = in.readInt();
		}
		// Brings the countdown sign back if a countdown was running when the game was saved.
		mBrandNewWave = mCountdownActive;
	}
}
