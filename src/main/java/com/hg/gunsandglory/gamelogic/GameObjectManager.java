/*
 * Keeps the level's objects in one list. update flushes pending additions, updates each object not
 * yet disposed, removes disposed ones and flushes again. draw sorts the list by fineY and draws
 * it. Additions wait in a second list under the manager's lock until getObjects or update moves
 * them in.
 */
package com.hg.gunsandglory.gamelogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import android.graphics.Canvas;

import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.units.GameObjectUnit;

/**
 * Holds every object of the level (units, bandits, effects), updates and draws them and drops the
 * disposed ones. Objects added while a frame runs join at the end of that frame.
 */
public class GameObjectManager
{
	private final ArrayList<GameObject> mObjects = new ArrayList<GameObject>();
	private final ArrayList<GameObject> mNewObjects = new ArrayList<GameObject>();

	/** Draw order: farther up the map first, so lower objects overlap them. */
	private static final Comparator<GameObject> DEPTH_ORDER = new Comparator<GameObject>()
	{
		@Override
		public int compare(GameObject a, GameObject b)
		{
			return a.fineY < b.fineY ? -1 : (a.fineY == b.fineY ? 0 : 1);
		}
	};

	public synchronized void addNewGameObject(GameObject o)
	{
		mNewObjects.add(o);
	}

	private synchronized void addPending()
	{
		mObjects.addAll(mNewObjects);
		mNewObjects.clear();
	}

	public synchronized void clear()
	{
		mObjects.clear();
		mNewObjects.clear();
	}

	public ArrayList<GameObject> getObjects()
	{
		addPending();
		return mObjects;
	}

	public ArrayList<GameObjectEnemy> getEnemiesInRange(int fineX, int fineY, int range)
	{
		ArrayList<GameObjectEnemy> result = new ArrayList<GameObjectEnemy>();
		// Squared distances are compared as long values, because Integer.MAX_VALUE / 2 squared
		// would overflow an int.
		final long r2 = (long) range * range;
		for (GameObject o : getObjects())
		{
			if (o instanceof GameObjectEnemy && ((GameObjectEnemy) o).isAlive())
			{
				long dx = o.fineX - fineX;
				long dy = o.fineY - fineY;
				if (dx * dx + dy * dy <= r2)
				{
					result.add((GameObjectEnemy) o);
				}
			}
		}
		return result;
	}

	public ArrayList<GameObjectEnemy> getEnemies()
	{
		// Same filter as a range query, with a radius of Integer.MAX_VALUE / 2 around the origin.
		return getEnemiesInRange(0, 0, Integer.MAX_VALUE / 2);
	}

	public ArrayList<GameObjectUnit> getUnits()
	{
		ArrayList<GameObjectUnit> result = new ArrayList<GameObjectUnit>();
		for (GameObject o : getObjects())
		{
			if (o instanceof GameObjectUnit && !o.disposed)
			{
				result.add((GameObjectUnit) o);
			}
		}
		return result;
	}

	public GameObjectUnit getUnitAtTile(int tileX, int tileY)
	{
		for (GameObjectUnit u : getUnits())
		{
			// Integer division turns fine positions into tile indices; the first matching unit is
			// returned, or null if none is found.
			if (u.fineX / GunsAndGloryThread.TILE == tileX && u.fineY / GunsAndGloryThread.TILE == tileY)
			{
				return u;
			}
		}
		return null;
	}

	public void update(float dt)
	{
		addPending();
		// index loop: update() may add objects, which wait in mNewObjects
		for (int i = 0; i < mObjects.size(); i++)
		{
			GameObject o = mObjects.get(i);
			if (!o.disposed)
			{
				o.update(dt);
			}
		}
		// Removes from the back, so deleting an entry does not shift the ones still to check.
		for (int i = mObjects.size() - 1; i >= 0; i--)
		{
			if (mObjects.get(i).disposed)
			{
				mObjects.remove(i);
			}
		}
		// Objects added during the updates join now, before draw and before the next frame.
		addPending();
	}

	public void draw(Canvas c, int camX, int camY)
	{
		// Sorted in place each frame by ascending fineY; Collections.sort is stable, so objects
		// with equal fineY keep their list order.
		Collections.sort(mObjects, DEPTH_ORDER);
		for (int i = 0; i < mObjects.size(); i++)
		{
			mObjects.get(i).draw(c, camX, camY);
		}
	}
}
