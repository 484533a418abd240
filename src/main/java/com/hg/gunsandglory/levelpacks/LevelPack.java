package com.hg.gunsandglory.levelpacks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.hg.gunsandglory.datastorage.BackgroundMap;
import com.hg.gunsandglory.game.GunsAndGloryThread;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Set;

import jp.ixrono.gunsandglory.gp.R;

/**
 * Base class for a level pack, and also a static registry mapping state codes to pack classes.
 * Pack-specific statics are reached by reflection on the registered class.
 */
public class LevelPack {

	/** difficulty mode **/
	public static final int DIFFICULTY_LEVEL_EASY = 0;
	public static final int DIFFICULTY_LEVEL_MEDIUM = 1;
	public static final int DIFFICULTY_LEVEL_HARD = 2;
	
	/**
	 * Static, so every instance shares one difficulty level, and constructing any pack resets it
	 * to medium.
	 */
	private static int mDifficultyLevel;
	
	// difficulty rates
	public static final int DIFFICULTY_MODIFIER_SCORE = 0;
	public static final int AUTO_BALANCING_LOWER_CAP = 1;
	public static final int AUTO_BALANCING_UPPER_CAP = 2;
	public static final int DIFFICULTY_MODIFIER_ENEMY_HP = 3;
	
	/**
	 * Pairs of lower and upper caps, one pair per difficulty level. The difficultyValues table
	 * carries the same numbers.
	 */
	public int[] difficultyCaps = new int[] {
			500, 1250,
			500, 1500,
			500, 1500 
	};
	
	/**
	 * Indexed as [modifier type][difficulty level]. It has three rows, so indexing it with
	 * DIFFICULTY_MODIFIER_ENEMY_HP (3) would be out of range.
	 */
	protected int[][] difficultyValues;
	
	/** level state codes **/
	public static final int STATE_CODE_NEW_MEXICO	= 0;
	public static final int STATE_CODE_MISSISSIPPI	= 1;
	public static final int STATE_CODE_OREGON		= 2;
	public static final int STATE_CODE_DAKOTA		= 3;
	public static final int STATE_CODE_NEVADA		= 4;
	public static final int STATE_CODE_ALASKA 		= 5;
	
	// mapping state codes to classes
	private static Hashtable<Integer, Class<? extends LevelPack>> registeredLevelPacks;
	
	// current level information
	private static int mStateCode;
	/**
	 * Global level index across all packs. getLevel(true) converts it to a 1-based index within
	 * the current pack.
	 */
	private static int mCurrentLevel;
	
	// background buffer related variables
	protected Rect mBackgroundSrc = new Rect();
	protected Rect mBackgroundDst = new Rect();
	/**
	 * Soft reference, so the runtime may reclaim the full-map bitmap under memory pressure. The
	 * draw code then falls back to tile-by-tile drawing.
	 */
	private SoftReference<Bitmap> mBackgroundBufferRef = null;
	
	protected LevelPack() {
		mDifficultyLevel = DIFFICULTY_LEVEL_MEDIUM;
		generateDifficultyValues();
	}
	
	/**
	 * Registers all available level pack classes.
	 */
	public final static void registerLevelPacks() {
		// Calling this repeatedly is harmless, because put replaces the existing entries.
		if (registeredLevelPacks == null) {
			registeredLevelPacks = new Hashtable<Integer, Class<? extends LevelPack>>();
		}
		registeredLevelPacks.put(STATE_CODE_NEW_MEXICO, NewMexico.class);
		registeredLevelPacks.put(STATE_CODE_MISSISSIPPI, Mississippi.class);
		registeredLevelPacks.put(STATE_CODE_OREGON, Oregon.class);
		registeredLevelPacks.put(STATE_CODE_DAKOTA, Dakota.class);
		registeredLevelPacks.put(STATE_CODE_NEVADA, Nevada.class);
		registeredLevelPacks.put(STATE_CODE_ALASKA, Alaska.class);
	}
	
	/**
	 * Returns the set of registered state codes of level packs.
	 * 
	 * @return set of registered state codes
	 */
	public final static Set<Integer> getKeySet() {
		// Throws NullPointerException if registerLevelPacks has not run yet.
		return registeredLevelPacks.keySet();
	}
	
	/**
	 * Creates an instance of the selected level pack.
	 * 
	 * @return instance of the level pack
	 */
	public final static LevelPack create() {
		LevelPack result = null;
		// Uses the static state code, so setStateCode must be called before this. An unregistered
		// code yields null rather than an exception.
		Class<? extends LevelPack> pack = registeredLevelPacks.get(mStateCode);
		if (pack != null) {
			try {
				// Needs an accessible no-argument constructor on the subclass. Any reflection
				// failure is turned into an InternalError.
				result = pack.newInstance();
			} catch (Exception e) {
				throw new InternalError("Error creating level pack "+mStateCode+" instance");
			}
		}
		return result;
	}
	
	/**
	 * Returns the suffix to use for a map file of the specified level pack.
	 * 
	 * @param stateCode - level pack identifier
	 * @return map file suffix
	 */
	public final static String getFileSuffix(int stateCode) {
		String result = null;
		Class<? extends LevelPack> pack = registeredLevelPacks.get(stateCode);
		if (pack != null) {
			try {
				// getDeclaredMethod finds only methods declared on the subclass itself, so every
				// pack must declare its own static getFileSuffixPack. The receiver passed to
				// invoke is ignored for static methods.
				Method method = pack.getDeclaredMethod("getFileSuffixPack");
				result = (String)method.invoke(pack);
			} catch (Exception e) {
				throw new InternalError("Cannot invoke getFileSuffixPack for level pack "+stateCode);
			}
		}
		return result;
	}
	
	/**
	 * Determines whether the user already started a save game in the specified level pack.
	 * 
	 * @param caller - calling context
	 * @param stateCode - level pack identifier
	 * @return save game present in this level pack
	 */
	public final static boolean hasSaveGame(Context caller, int stateCode) {
		boolean result = false;
		Class<? extends LevelPack> pack = registeredLevelPacks.get(stateCode);
		if (pack != null) {
			try {
				Method method = pack.getDeclaredMethod("hasSaveGamePack", Context.class, Integer.TYPE);
				// The Boolean result is auto-unboxed. The state code is passed through so the pack
				// can look up its own save status.
				result = (Boolean)method.invoke(pack, caller, stateCode);
			} catch (Exception e) {
				throw new InternalError("Cannot invoke hasSaveGamePack for level pack "+stateCode);
			}
		}
		return result;
	}
	
	/**
	 * Loads all background images.
	 */
	public final static void loadIngameImages() {
		// get class of currently selected level pack
		Class<? extends LevelPack> pack = registeredLevelPacks.get(mStateCode);
		if (pack != null) {
			// try to load background images
			try {
				// Like the other reflective helpers, this does nothing for an unregistered state
				// code. If the pack lacks the method, it throws InternalError.
				Method method = pack.getDeclaredMethod("loadIngameImagesPack");
				method.invoke(pack);
			} catch (Exception e) {
				throw new InternalError("Cannot invoke loadIngameImagesPack for level pack "+mStateCode);
			}
		}
	}
	
	/**
	 * Returns the layout ID of the level selection screen for the selected level pack.
	 * 
	 * @return layout resource ID
	 */
	public final static int getLevelSelectionLayout() {
		// 0 means no pack is registered for the current state code.
		int result = 0;
		Class<? extends LevelPack> pack = registeredLevelPacks.get(mStateCode);
		if (pack != null) {
			try {
				Method method = pack.getDeclaredMethod("getLevelSelectionLayoutPack");
				result = (Integer)method.invoke(pack);
			} catch (Exception e) {
				throw new InternalError("Cannot invoke getLevelSelectionLayoutPack for level pack "+mStateCode);
			}
		}
		return result;
	}
	
	/**
	 * Returns the resource ID of the first level image in this level pack.
	 * 
	 * @return image resource ID
	 */
	public final static int getFirstLevelImage() {
		int result = 0;
		Class<? extends LevelPack> pack = registeredLevelPacks.get(mStateCode);
		if (pack != null) {
			try {
				Method method = pack.getDeclaredMethod("getFirstLevelImagePack");
				result = (Integer)method.invoke(pack);
			} catch (Exception e) {
				throw new InternalError("Cannot invoke getFirstLevelImagePack for level pack "+mStateCode);
			}
		}
		return result;
	}
	
	/**
	 * Returns the index of the first level in this level pack.
	 * 
	 * @return level index
	 */
	private final static int getFirstLevelId() {
		int result = 0;
		Class<? extends LevelPack> pack = registeredLevelPacks.get(mStateCode);
		if (pack != null) {
			try {
				Method method = pack.getDeclaredMethod("getFirstLevelIdPack");
				result = (Integer)method.invoke(pack);
			} catch (Exception e) {
				throw new InternalError("Cannot invoke getFirstLevelIdPack for level pack "+mStateCode);
			}
		}
		return result;
	}
	
	public final static void setStateCode(int stateCode) {
		mStateCode = stateCode;
	}
	
	public final static int getStateCode() {
		return mStateCode;
	}
	
	public final static void setLevel(int levelIndex) {
		mCurrentLevel = levelIndex;
	}
	
	public final static int getLevel(boolean forLocalScope) {
		// Example: in a pack whose first level id is 11, global level 13 becomes local level 13 -
		// 11 + 1 = 3.
		return forLocalScope ? mCurrentLevel - getFirstLevelId() + 1 : mCurrentLevel;
	}
	
	/**
	 * Sets the in-game background loop.
	 */
	public void setBackgroundLoop(boolean isMenuLoop) {
		
	}
	
	/**
	 * Returns the next battle loop for in-game, chosen by the current wave.
	 * 
	 * @return battle loop
	 */
	public int getNextLoop() {
		// Cycles through 1, 2, 3 as the wave number rises. For example, wave 4 gives 4 % 3 + 1 =
		// 2.
		return GunsAndGloryThread.wave % 3 + 1;
	}
	
	/**
	 * Draws the background layer.
	 * 
	 * @param c - gfx context
	 * @param bgm - background map for level
	 * @param camX - camera x position
	 * @param camY - camera y position
	 * @param startX - lower x index
	 * @param startY - lower y index
	 * @param endX - upper x index
	 * @param endY - upper y index
	 */
	public void drawBackgroundLayer(Canvas c, BackgroundMap bgm, float camX, float camY, int startX, int startY, int endX, int endY) {		
		
	}
	
	public void setDifficultyLevel(int index) {
		mDifficultyLevel = index;
	}
	
	public int getDifficultyLevel() {
		return mDifficultyLevel;
	}
	
	/**
	 * Returns the index identifying a level's difficulty.
	 * 
	 * @param modifierType - one of the defined modifiers
	 * @return index rate
	 */
	public int getDifficultyIndex(int modifierType) {
		int result = 0;
		switch (modifierType) {
		
		case DIFFICULTY_MODIFIER_SCORE:
			// Returns the raw percentage for the current level, for example 150 on hard.
			result = difficultyValues[DIFFICULTY_MODIFIER_SCORE][mDifficultyLevel];
			break;
			
		case DIFFICULTY_MODIFIER_ENEMY_HP:
			// Gives 8, 9 or 10 for easy, medium and hard. It does not read difficultyValues.
			result = 8 + mDifficultyLevel;
			break;

		default:
			break;
		
		}
		return result;
	}
	
	/**
	 * Returns the modified value according to the currently set difficulty level.
	 * 
	 * @param modifierType - one of the defined modifiers
	 * @param baseValue - base value
	 * @return modified value
	 */
	public int getDifficultyModValue(int modifierType, int baseValue) {
		int result = baseValue;
		switch (modifierType) {
		
		case DIFFICULTY_MODIFIER_SCORE:
			// Multiplies before dividing so integer division loses less. Example: base 200 on easy
			// gives 200 * 75 / 100 = 150.
			result = baseValue * difficultyValues[DIFFICULTY_MODIFIER_SCORE][mDifficultyLevel] / 100;
			break;
			
		case AUTO_BALANCING_LOWER_CAP:
			result = difficultyValues[AUTO_BALANCING_LOWER_CAP][mDifficultyLevel];
			break;
			
		case AUTO_BALANCING_UPPER_CAP:
			result = difficultyValues[AUTO_BALANCING_UPPER_CAP][mDifficultyLevel];
			break;

		default:
			break;
		
		}
		return result;
	}
	
	/**
	 * Called from the constructor. A subclass that overrides this runs before its own field
	 * initializers have executed.
	 */
	protected void generateDifficultyValues() {
		difficultyValues = new int[][] {
				{ 75, 100, 150 },		/** enemy score multiplier **/
				{ 500, 500, 500 },		/** lower balancing cap **/
				{ 1250, 1500, 1500 }	/** upper balancing cap **/
		};
	}
	
	/**
	 * Renders the background layer to an image and 
	 * draws a part of that image according to the game camera.
	 * 
	 * @return true if the background was successfully buffered, false on error
	 */
	public boolean drawBufferedBackground(Canvas c, BackgroundMap bgm, float camX, float camY, int startX, int startY, int endX, int endY) {
		boolean result;
		Bitmap backgroundBuffer;
		// The bitmap is built only on the first call after a reset. If the soft reference was
		// later cleared, the else branch yields null and the tile-by-tile path is used.
		if (mBackgroundBufferRef == null) {
			result = false;
			try {
				int tilesize = GunsAndGloryThread.realTilesize;
				int backgroundBufferWidth = bgm.width * tilesize;
				int backgroundBufferHeight = bgm.height * tilesize;
				// The buffer covers the whole map. For example, a 40x30 map with 32-pixel tiles
				// needs 1280x960 pixels at 2 bytes each, so allocation may fail.
				backgroundBuffer = Bitmap.createBitmap(backgroundBufferWidth, backgroundBufferHeight, Bitmap.Config.RGB_565);
				Canvas bufferCanvas = new Canvas(backgroundBuffer);
				drawBackgroundLayer(bufferCanvas, bgm, 0, 0, 0, 0, bgm.width, bgm.height);
				Log.v("GnG", "background buffer on" + " ( " + backgroundBufferWidth + " x " + backgroundBufferHeight + " )");
			} catch (OutOfMemoryError e) {
				// Without memory for the buffer the tiles are drawn one by one until the next reset,
				// with no new attempt each frame.
				backgroundBuffer = null;
			} catch (NullPointerException e) {
				return result;
			} catch (Throwable t) {
				return result;
			}
			// Reached on success or when memory ran out; then the cached reference holds nothing.
			mBackgroundBufferRef = new SoftReference<Bitmap>(backgroundBuffer);
		} else {
			backgroundBuffer = mBackgroundBufferRef.get();
		}
		
		if (backgroundBuffer == null) {
			Log.v("GnG", "backgroundbuffer off");
			drawBackgroundLayer(c, bgm, camX, camY, startX, startY, endX, endY);
			result = false;
		} else {
			int tilesize = GunsAndGloryThread.realTilesize;
			// Camera coordinates appear to be in fixed units of 7680 per tile; this converts them
			// to pixels at the current tile size.
			int camXInScreenCoords = (int)((float)tilesize * camX / GunsAndGloryThread.TILE);
			int camYInScreenCoords = (int)((float)tilesize * camY / GunsAndGloryThread.TILE);
			
			// Clamped to the map so the source rectangle stays inside the buffer. End indices are
			// inclusive here, which is why a whole tile is added below.
			startX = Math.max(0, Math.min(startX, bgm.width-1));
			endX = Math.max(0, Math.min(endX, bgm.width-1));
			
			startY = Math.max(0, Math.min(startY, bgm.height-1));
			endY = Math.max(0, Math.min(endY, bgm.height-1));
			
			// Here endX/endY are treated as inclusive, whereas drawBackgroundLayer's loops treat
			// them as exclusive.
			mBackgroundSrc.set(startX * tilesize, 
					startY * tilesize, 
					endX * tilesize + tilesize, 
					endY * tilesize + tilesize);
			mBackgroundDst.set(startX * tilesize - camXInScreenCoords, 
					startY * tilesize - camYInScreenCoords, 
					endX * tilesize - camXInScreenCoords + tilesize, 
					endY * tilesize - camYInScreenCoords + tilesize);
			
			c.drawBitmap(backgroundBuffer, mBackgroundSrc, mBackgroundDst, null);
			
			result = true;
		}
		return result;
	}
	
	/**
	 * Must be called whenever the map or tile size changes, or a stale buffer will be drawn.
	 */
	public void resetBackgroundBuffer() {
		if (mBackgroundBufferRef != null) {
			mBackgroundBufferRef.clear();
			mBackgroundBufferRef = null;
		}
	}
	
	/**
	 * Gets the level success text in end-of-level dialog displayed after winning a level of this pack.
	 * 
	 * @param localLevel - level index relative to pack
	 * @return success text string resource ID
	 */
	public int getSuccessTextId(int localLevel) {
		// Side effect: sets the portrait used by the end-of-level dialog.
		GunsAndGloryThread.specialEndPortrait = R.drawable.portrait_pedro;
		return R.string.T_END_LEVEL;
	}
	
}
