package com.hg.gunsandglory.gamelogic;

import com.hg.gunsandglory.datastorage.BackgroundMap;
import com.hg.gunsandglory.datastorage.GameDesignData;
import com.hg.gunsandglory.game.GunsAndGloryThread;

/**
 * Knows the street the bandits walk, sends them onto it and keeps the bandit statistics of a level:
 * kills per kind and the HP multiplier of the difficulty.
 */
public class EnemyDirector
{
	public int[] enemyKillList = new int[7];
	/** Enemy hit points in percent of the design value. */
	public int enemyHPMultiplier = 100;

	/** The streets as tile centres in fine coordinates, from entry to exit: path[street][i]. */
	public int[][] pathX = new int[0][];
	public int[][] pathY = new int[0][];

	public void setEnemyHPMultiplier(int multiplier)
	{
		enemyHPMultiplier = multiplier;
	}

	public GameObjectEnemy spawnEnemy(int type, int wave)
	{
		// Hit points never drop below 1; a design value of 40 at multiplier 150 gives 60, and at
		// multiplier 1 gives 0, raised to 1.
		int hp = Math.max(1, GameDesignData.enemyDesignData[type - 1][0] * enemyHPMultiplier / 100);
		// Lane spans -TILE/4 to TILE/4-1; with a TILE of 32 that is -8 to 7.
		int lane = GunsAndGloryThread.random.nextInt(GunsAndGloryThread.TILE / 2) - GunsAndGloryThread.TILE / 4;
		// With no streets the bandit gets street 0, which placeOnStreet then reports as off the
		// street.
		int street = pathX.length > 1 ? GunsAndGloryThread.random.nextInt(pathX.length) : 0;
		GameObjectEnemy e = new GameObjectEnemy(type, wave, hp, street, lane);
		GunsAndGloryThread.gom.addNewGameObject(e);
		return e;
	}

	/**
	 * Puts the bandit where its walked distance leads on the street.
	 *
	 * @return false once it has walked past the street's end
	 */
	public boolean placeOnStreet(GameObjectEnemy e)
	{
		if (e.street >= pathX.length)
		{
			return false;
		}
		final int[] pathX = this.pathX[e.street];
		final int[] pathY = this.pathY[e.street];
		final int n = pathX.length;
		int segment = e.distance / GunsAndGloryThread.TILE;
		// This also keeps segment + 1 inside the array.
		if (segment >= n - 1)
		{
			e.fineX = pathX[n - 1];
			e.fineY = pathY[n - 1];
			return false;
		}
		int part = e.distance % GunsAndGloryThread.TILE;
		int dx = pathX[segment + 1] - pathX[segment];
		int dy = pathY[segment + 1] - pathY[segment];
		// the lane offset lies across the walking direction
		e.fineX = pathX[segment] + dx * part / GunsAndGloryThread.TILE - Integer.signum(dy) * e.lane;
		e.fineY = pathY[segment] + dy * part / GunsAndGloryThread.TILE + Integer.signum(dx) * e.lane;
		return true;
	}

	/**
	 * Takes the streets of the map, each lengthened by a tile beyond the map's edge at both ends, so
	 * the bandits walk in and out of sight.
	 */
	public void setStreets(BackgroundMap bgm)
	{
		int[][][] streets = bgm.streetPath;
		pathX = new int[streets.length][];
		pathY = new int[streets.length][];
		for (int s = 0; s < streets.length; s++)
		{
			int[][] p = streets[s];
			int n = p.length;
			// Two extra slots hold the outside points at index 0 and n + 1.
			pathX[s] = new int[n + 2];
			pathY[s] = new int[n + 2];
			for (int i = 0; i < n; i++)
			{
				pathX[s][i + 1] = p[i][0] * GunsAndGloryThread.TILE + GunsAndGloryThread.TILE / 2;
				pathY[s][i + 1] = p[i][1] * GunsAndGloryThread.TILE + GunsAndGloryThread.TILE / 2;
			}
			// A one-tile street is its own inner neighbour, so off a map edge its outside point
			// equals its tile centre.
			int[] out = outside(bgm, p[0], n > 1 ? p[1] : p[0]);
			pathX[s][0] = out[0];
			pathY[s][0] = out[1];
			out = outside(bgm, p[n - 1], n > 1 ? p[n - 2] : p[n - 1]);
			pathX[s][n + 1] = out[0];
			pathY[s][n + 1] = out[1];
		}
	}

	/** The point a tile beyond an end of the street, away from its inner neighbour or off the map's edge. */
	private static int[] outside(BackgroundMap bgm, int[] end, int[] inner)
	{
		int dx = end[0] - inner[0];
		int dy = end[1] - inner[1];
		int side = bgm.getStreet(end[0], end[1]);
		// On an edge tile whose street bit opens to that side, the exit leaves straight off the
		// map.
		if (end[1] == 0 && (side & 1) != 0) { dx = 0; dy = -1; }
		else if (end[0] == bgm.width - 1 && (side & 2) != 0) { dx = 1; dy = 0; }
		else if (end[1] == bgm.height - 1 && (side & 4) != 0) { dx = 0; dy = 1; }
		else if (end[0] == 0 && (side & 8) != 0) { dx = -1; dy = 0; }
		return new int[] { (end[0] + dx) * GunsAndGloryThread.TILE + GunsAndGloryThread.TILE / 2, (end[1] + dy) * GunsAndGloryThread.TILE + GunsAndGloryThread.TILE / 2 };
	}
}
