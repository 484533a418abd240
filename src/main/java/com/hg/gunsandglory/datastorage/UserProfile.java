package com.hg.gunsandglory.datastorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.hg.gunsandglory.GameActivity;

import java.util.ArrayList;
import java.util.Set;

/**
 * The player's settings and progress, kept in the SharedPreferences named after the profile.
 * States are the six level packs (0..5); a level is given by its number, 1..10 within the state
 * or 1..60 over all states.
 */
public class UserProfile {

	public static final int NUMBER_OF_STATES = 6;
	public static final int LEVELS_PER_STATE = 10;

	public static final String ITEM_UNLOCK_ALL = "unlock_all";
	public static final String ITEM_REMOVE_ADS = "remove_ads";

	private static UserProfile currentProfile;

	private final String mName;

	private boolean mSoundEnabled;
	private boolean mVibraEnabled;
	private boolean mWakeLockEnabled;
	private String mDefaultHighscoreName;
	private boolean mHardModeUnlocked;
	/** per state: number of levels open, counted from its first level */
	private final int[] mAvailableLevels = new int[NUMBER_OF_STATES];
	/** per state: bit (level - 1) set when the level was won */
	private final int[] mFinishedLevels = new int[NUMBER_OF_STATES];
	private final int[] mSaveGameStatus = new int[NUMBER_OF_STATES];
	private final boolean[] mWarningDisplayed = new boolean[NUMBER_OF_STATES];
	/** units whose unlock message is still to be shown, oldest first */
	private final ArrayList<Integer> mPendingUnlockDialogs = new ArrayList<Integer>();

	/** mirrored from the owned in-app items by checkIabPurchase */
	private boolean mEverythingUnlocked;
	private boolean mAdsRemoved;

	public UserProfile(Context context, String name) {
		mName = name;
		SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		mSoundEnabled = prefs.getBoolean("sound", true);
		mVibraEnabled = prefs.getBoolean("vibra", true);
		mWakeLockEnabled = prefs.getBoolean("wakelock", true);
		mDefaultHighscoreName = prefs.getString("highscore_name", "");
		mHardModeUnlocked = prefs.getBoolean("hardmode", false);
		for (int state = 0; state < NUMBER_OF_STATES; state++) {
			// Default 1: the first level of every state is open.
			mAvailableLevels[state] = prefs.getInt("available_" + state, 1);
			mFinishedLevels[state] = prefs.getInt("finished_" + state, 0);
			mSaveGameStatus[state] = prefs.getInt("savegame_" + state, 0);
			mWarningDisplayed[state] = prefs.getBoolean("warning_" + state, false);
		}
		// The queue is stored as unit numbers joined by commas, e.g. "3,7". "".split(",") yields
		// one empty string, which is skipped. A part that is no number throws
		// NumberFormatException.
		for (String unit : prefs.getString("pending_unlocks", "").split(",")) {
			if (unit.length() > 0) {
				mPendingUnlockDialogs.add(Integer.valueOf(unit));
			}
		}
	}

	public static void setCurrentProfile(UserProfile profile) {
		currentProfile = profile;
	}

	/**
	 * null until setCurrentProfile has run.
	 */
	public static UserProfile getCurrentProfile() {
		return currentProfile;
	}

	public synchronized void save(Context context) {
		StringBuilder pending = new StringBuilder();
		for (Integer unit : mPendingUnlockDialogs) {
			// Writes a comma between units and none before the first, matching the split in the
			// constructor.
			pending.append(pending.length() > 0 ? "," : "").append(unit);
		}
		SharedPreferences.Editor edit = context.getSharedPreferences(mName, Context.MODE_PRIVATE).edit();
		edit.putBoolean("sound", mSoundEnabled);
		edit.putBoolean("vibra", mVibraEnabled);
		edit.putBoolean("wakelock", mWakeLockEnabled);
		edit.putString("highscore_name", mDefaultHighscoreName);
		edit.putBoolean("hardmode", mHardModeUnlocked);
		for (int state = 0; state < NUMBER_OF_STATES; state++) {
			edit.putInt("available_" + state, mAvailableLevels[state]);
			edit.putInt("finished_" + state, mFinishedLevels[state]);
			edit.putInt("savegame_" + state, mSaveGameStatus[state]);
			edit.putBoolean("warning_" + state, mWarningDisplayed[state]);
		}
		edit.putString("pending_unlocks", pending.toString());
		// commit writes synchronously. Every setter in this class changes memory only until save
		// runs.
		edit.commit();
	}

	/**
	 * Takes the in-app items owned (GameActivity.mOwnedItems) into the profile: "unlock_all" opens
	 * every level and hard mode, "remove_ads" is recorded.
	 */
	public void checkIabPurchase() {
		Set<String> owned = GameActivity.getInstance().mOwnedItems;
		// These two flags are not stored. They stay false after construction until this runs
		// again.
		mEverythingUnlocked = owned.contains(ITEM_UNLOCK_ALL);
		mAdsRemoved = owned.contains(ITEM_REMOVE_ADS);
	}

	public boolean isEverythingUnlocked() {
		return mEverythingUnlocked;
	}

	public boolean isAdsRemoved() {
		return mAdsRemoved;
	}

	public boolean isHardModeUnlocked() {
		// unlock_all opens hard mode without setting the stored flag, so the stored flag is
		// unchanged if the item is no longer owned.
		return mHardModeUnlocked || mEverythingUnlocked;
	}

	public void unlockHardMode() {
		mHardModeUnlocked = true;
	}

	// -----------------------------------------------------------------------------------
	// level progress
	// -----------------------------------------------------------------------------------

	/** level number within its state, 1..10 */
	private static int localLevel(int level) {
		// Works for both numberings: 23 gives 3, and 3 stays 3.
		return (level - 1) % LEVELS_PER_STATE + 1;
	}

	public int getAvailableLevels(int state) {
		// Reports all 10 open while unlock_all is owned, leaving the stored count as it was.
		return mEverythingUnlocked ? LEVELS_PER_STATE : mAvailableLevels[state];
	}

	public boolean isLevelAvailable(int state, int level) {
		return localLevel(level) <= getAvailableLevels(state);
	}

	public boolean isLevelFinished(int state, int level) {
		// Local level n is bit n - 1. For example, level 23 tests mask 4.
		return (mFinishedLevels[state] & (1 << (localLevel(level) - 1))) != 0;
	}

	/**
	 * Marks a level as won and opens the next level of its state.
	 */
	public synchronized void setLevelFinished(int state, int level) {
		int local = localLevel(level);
		mFinishedLevels[state] |= 1 << (local - 1);
		// Never lowers the count and caps it at 10. Finishing level 3 with 7 open keeps 7;
		// finishing level 10 keeps 10.
		mAvailableLevels[state] = Math.max(mAvailableLevels[state], Math.min(local + 1, LEVELS_PER_STATE));
	}

	/**
	 * Returns whether the warning before playing this state was shown before, and notes it as shown
	 * now.
	 */
	public boolean warningDisplayed(int state) {
		// Only the first call per state returns false. The shown mark is stored only by the next
		// save.
		boolean displayed = mWarningDisplayed[state];
		mWarningDisplayed[state] = true;
		return displayed;
	}

	public int getSaveGameStatus(int state) {
		return mSaveGameStatus[state];
	}

	/**
	 * @param status 1 when a game of this state is saved, 0 when none
	 */
	public void setSaveGameStatus(int state, int status) {
		mSaveGameStatus[state] = status;
	}

	// -----------------------------------------------------------------------------------
	// queue of unit unlock messages
	// -----------------------------------------------------------------------------------

	public synchronized void pendingUnlockDialogPush(int unit) {
		// synchronized with save, so the queue does not change while save writes it.
		mPendingUnlockDialogs.add(unit);
	}

	/**
	 * @return the unit of the next unlock message, or -1 when none is pending
	 */
	public synchronized int pendingUnlockDialogPeek() {
		// Oldest first. -1 stands for an empty queue, so no unit number may be -1.
		return mPendingUnlockDialogs.isEmpty() ? -1 : mPendingUnlockDialogs.get(0);
	}

	/**
	 * Removes and returns the unit of the next unlock message, or -1 when none is pending.
	 */
	public synchronized int pendingUnlockDialogPop() {
		// With an int argument remove(0) removes by index and returns the element, which is
		// unboxed here.
		return mPendingUnlockDialogs.isEmpty() ? -1 : mPendingUnlockDialogs.remove(0);
	}

	// -----------------------------------------------------------------------------------
	// settings
	// -----------------------------------------------------------------------------------

	public boolean isSoundEnabled() {
		return mSoundEnabled;
	}

	/**
	 * Flips memory only; save stores it.
	 */
	public void switchSound() {
		mSoundEnabled = !mSoundEnabled;
	}

	public boolean isVibraEnabled() {
		return mVibraEnabled;
	}

	public void switchVibra() {
		mVibraEnabled = !mVibraEnabled;
	}

	public boolean isWakeLockEnabled() {
		return mWakeLockEnabled;
	}

	public void switchWakeLock() {
		mWakeLockEnabled = !mWakeLockEnabled;
	}

	public String getDefaultHighscoreName() {
		return mDefaultHighscoreName;
	}

	public void setDefaultHighscoreName(String name) {
		mDefaultHighscoreName = name;
	}
}
