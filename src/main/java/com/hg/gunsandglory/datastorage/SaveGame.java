package com.hg.gunsandglory.datastorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.hg.gunsandglory.GunsAndGloryApp;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.game.Playfield;
import com.hg.gunsandglory.gamelogic.EnemyDirector;
import com.hg.gunsandglory.gamelogic.GameObjectEnemy;
import com.hg.gunsandglory.gamelogic.GameObjectManager;
import com.hg.gunsandglory.levelpacks.LevelPack;
import com.hg.gunsandglory.units.GameObjectUnit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Persistent game data: the highscore table (GunsAndGloryApp.mHighscore / mHighscoreNames, indexed
 * by level) and the saved game of each state.
 */
public class SaveGame {

	private static final String HIGHSCORE_PREFERENCES = "highscore";

	private static SharedPreferences getHighscorePreferences() {
		return GunsAndGloryApp.getApplication().getSharedPreferences(HIGHSCORE_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Fills the app's highscore arrays (those allocated) from the stored table.
	 *
	 * @return false when no table is stored
	 */
	public static boolean loadHighscore() {
		GunsAndGloryApp app = GunsAndGloryApp.getApplication();
		SharedPreferences prefs = getHighscorePreferences();
		// "count" marks a stored table. Without it nothing is touched and the caller keeps its own
		// values.
		if (!prefs.contains("count")) {
			return false;
		}
		int count = prefs.getInt("count", 0);
		for (int i = 0; i < count; i++) {
			// Entries beyond the arrays' length are dropped. Slots beyond the stored count keep
			// their values.
			if (app.mHighscore != null && i < app.mHighscore.length) {
				app.mHighscore[i] = prefs.getInt("score_" + i, 0);
			}
			if (app.mHighscoreNames != null && i < app.mHighscoreNames.length) {
				app.mHighscoreNames[i] = prefs.getString("name_" + i, "");
			}
		}
		return true;
	}

	/**
	 * Stores the app's highscore table.
	 */
	public static void writeHighscore() {
		GunsAndGloryApp app = GunsAndGloryApp.getApplication();
		// Only as many entries as the shorter array holds are stored.
		int count = Math.min(app.mHighscore.length, app.mHighscoreNames.length);
		SharedPreferences.Editor edit = getHighscorePreferences().edit();
		// clear removes the entries of an earlier, longer table, so "count" and the entries always
		// agree.
		edit.clear();
		for (int i = 0; i < count; i++) {
			edit.putInt("score_" + i, app.mHighscore[i]);
			edit.putString("name_" + i, app.mHighscoreNames[i]);
		}
		edit.putInt("count", count);
		edit.commit();
	}

	/**
	 * Empties the app's highscore table and stores it.
	 */
	public static void resetHighscore() {
		GunsAndGloryApp app = GunsAndGloryApp.getApplication();
		for (int i = 0; i < app.mHighscore.length; i++) {
			app.mHighscore[i] = 0;
		}
		for (int i = 0; i < app.mHighscoreNames.length; i++) {
			app.mHighscoreNames[i] = "";
		}
		writeHighscore();
	}

	// --- savegame ---

	/** First int of a saved game's file. */
	private static final int SAVEGAME_MAGIC = 0x476e4701;

	private static String getSavegameFile(int stateCode) {
		return "savegame_" + stateCode + ".dat";
	}

	/**
	 * Saves the level going on (level, difficulty, wave, lives, cash, camera, kills, waves, random
	 * source, units and bandits) as the saved game of the state, and marks it in the profile. A level
	 * not going on (not yet started, won or lost) leaves no saved game.
	 */
	public static void writeSavegameData(Context context, int stateCode) {
		UserProfile profile = UserProfile.getCurrentProfile();
		// Only a level started, still with lives and not cleared, is written.
		boolean going = GunsAndGloryThread.wm != null && !GunsAndGloryThread.mWaitStartLevel
				&& GunsAndGloryThread.lives > 0 && !GunsAndGloryThread.wm.isLevelCleared();
		if (going) {
			try {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
						context.openFileOutput(getSavegameFile(stateCode), Context.MODE_PRIVATE)));
				try {
					// The order of these writes is the file format. loadSavegameData reads the
					// same fields in the same order, so the two change together.
					out.writeInt(SAVEGAME_MAGIC);
					out.writeInt(LevelPack.getLevel(false));
					out.writeInt(Playfield.mThread.getLevelPack().getDifficultyLevel());
					out.writeInt(GunsAndGloryThread.wave);
					out.writeInt(GunsAndGloryThread.lives);
					out.writeInt(GunsAndGloryThread.cash);
					out.writeInt(GunsAndGloryThread.cashMade);
					out.writeInt(GunsAndGloryThread.cameraX);
					out.writeInt(GunsAndGloryThread.cameraY);
					EnemyDirector ed = GunsAndGloryThread.ed;
					out.writeInt(ed.enemyHPMultiplier);
					// One int per slot with no count, so reading relies on enemyKillList having
					// the same length as when it was written.
					for (int kills : ed.enemyKillList) {
						out.writeInt(kills);
					}
					GunsAndGloryThread.wm.writeState(out);
					GunsAndGloryThread.random.writeSaveGameData(out);
					ArrayList<GameObjectUnit> units = GunsAndGloryThread.gom.getUnits();
					// Each list's size goes before its entries so the reader knows how many to
					// read.
					out.writeInt(units.size());
					for (GameObjectUnit unit : units) {
						unit.writeState(out);
					}
					ArrayList<GameObjectEnemy> enemies = GunsAndGloryThread.gom.getEnemies();
					out.writeInt(enemies.size());
					for (GameObjectEnemy enemy : enemies) {
						enemy.writeState(out);
					}
				} finally {
					out.close();
				}
			} catch (IOException e) {
				Log.e(GunsAndGloryApp.TAG, "Cannot write saved game", e);
				// A failed write marks the state as having no saved game. A partly written file is
				// then never offered, because setUpLevel checks the status first.
				going = false;
			}
		}
		// Status 0 is stored too when no level is going on, clearing an older mark.
		profile.setSaveGameStatus(stateCode, going ? 1 : 0);
		profile.save(context);
	}

	/**
	 * Reads the saved game of a state. The level always goes to LevelPack; the rest of it only when
	 * levelOnly is false, into the game thread's level already set up for that level, its units and
	 * bandits into gom (the thread's when null).
	 *
	 * @return false when there is no saved game of that level to read
	 */
	public static boolean loadSavegameData(Context context, int stateCode, boolean levelOnly, GameObjectManager gom) {
		try {
			// A missing file throws FileNotFoundException, an IOException, so it is logged and
			// gives false.
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(getSavegameFile(stateCode))));
			try {
				// A file not starting with the magic number reads as no saved game. The finally
				// block still closes the stream.
				if (in.readInt() != SAVEGAME_MAGIC) {
					return false;
				}
				int level = in.readInt();
				// levelOnly reads nothing past the level number.
				if (levelOnly) {
					LevelPack.setLevel(level);
					return true;
				}
				// A game saved for another level is not applied to this level's map.
				if (level != LevelPack.getLevel(false)) {
					return false;
				}
				if (gom == null) {
					gom = GunsAndGloryThread.gom;
				}
				// From here on the game thread's level objects (level pack, wm, ed, random) must
				// already be set up. A file that ends early throws EOFException and gives false,
				// leaving the fields read so far changed.
				Playfield.mThread.getLevelPack().setDifficultyLevel(in.readInt());
				GunsAndGloryThread.wave = in.readInt();
				GunsAndGloryThread.lives = in.readInt();
				GunsAndGloryThread.cash = in.readInt();
				GunsAndGloryThread.cashMade = in.readInt();
				GunsAndGloryThread.cameraX = GunsAndGloryThread.cameraXgoal = in.readInt();
				GunsAndGloryThread.cameraY = GunsAndGloryThread.cameraYgoal = in.readInt();
				EnemyDirector ed = GunsAndGloryThread.ed;
				ed.setEnemyHPMultiplier(in.readInt());
				for (int i = 0; i < ed.enemyKillList.length; i++) {
					ed.enemyKillList[i] = in.readInt();
				}
				GunsAndGloryThread.wm.readState(in);
				GunsAndGloryThread.random.loadSaveGameData(in);
				// The units placed from the map are dropped; the saved units and bandits replace
				// them.
				gom.clear();
				for (int n = in.readInt(); n > 0; n--) {
					gom.addNewGameObject(GameObjectUnit.readState(in));
				}
				for (int n = in.readInt(); n > 0; n--) {
					gom.addNewGameObject(GameObjectEnemy.readState(in));
				}
				return true;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Reading errors are not passed on; the caller only sees false.
			Log.e(GunsAndGloryApp.TAG, "Cannot read saved game", e);
			return false;
		}
	}
}
