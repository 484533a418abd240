/*
 * Grants at most one daily bonus per calendar day and keeps a running count of bonus days in
 * SharedPreferences. The constructor loads the stored day and count. popupRewardDailyBonus
 * compares today's Julian day with the stored one; on a new day it increments the count, saves
 * both values and then notifies the listener with the new count. The count and the Activity are
 * static, so each new instance reloads them for all instances.
 */
package jp.ixrono.utils.reward;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;
import android.util.Log;

/**
 * 報酬管理マネージャー
 */

public class RewardManager {

	/*****************************/
	/*      Private 定数         */
	/*****************************/

	private static final String TAG = "RewardManager";
	
	/**
	 * These key names identify the stored progress; changing any of them starts from day 0 and
	 * count 0 again.
	 */
	private static final String PREF_NAME = "preferenceRewardManager";
	private static final String PREF_KEY_REWARD_DAILY = "mRewardDaily";
	private static final String PREF_KEY_REWARD_DAILY_COUNT = "mRewardDailyCount";

	/*****************************/
	/*      Private 変数         */
	/*****************************/

	private static RewardManager mInstance;
	private static Activity mActivity;
	/**
	 * Stores the Julian day of the last bonus, so each new date counts.
	 */
	private static int mRewardDaily;
	/**
	 * Number of distinct days a bonus was granted. It is never reset when days are skipped, so it
	 * counts days, not a streak.
	 */
	private static int mRewardDailyCount;
	
	private OnRewardDailyBonusListener mRewardDailyBonusListener;

	/**
	 * 	RewardDailyBonusイベントリスナーを設定
	 * 
	 * @param rewardDailyBonusListener
	 */
	public void setOnRewardListener(
			OnRewardDailyBonusListener rewardDailyBonusListener) {
		mRewardDailyBonusListener = rewardDailyBonusListener;
	}

	public RewardManager(Activity activity) {
		mInstance = this;
		mActivity = activity;
		mRewardDaily = 0;
		mRewardDailyCount = 0;

		// Loads immediately, so stored values replace the zeros above and the listener can be set
		// afterwards.
		loadData();
	}

	private void loadData() {
		SharedPreferences pref = mActivity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		mRewardDaily = pref.getInt(PREF_KEY_REWARD_DAILY, 0);
		mRewardDailyCount = pref.getInt(PREF_KEY_REWARD_DAILY_COUNT, 0);
	}

	private void saveData() {
		SharedPreferences pref = mActivity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(PREF_KEY_REWARD_DAILY, mRewardDaily);
		editor.putInt(PREF_KEY_REWARD_DAILY_COUNT, mRewardDailyCount);
		// commit writes synchronously before returning, so the new day is on disk before the
		// listener runs.
		editor.commit();
	}

	/**
	 * デイリーリワード起動
	 */
	public void popupRewardDailyBonus() {
		Time time = new Time();
		time.setToNow();
		// Uses the local zone offset, so the day changes at local midnight on the device.
		int today = Time.getJulianDay(time.toMillis(false), time.gmtoff);
		// The test is inequality, not greater-than, so a clock set backwards also counts as a new
		// day. Example: stored day N, today N+1 and count 3 gives count 4, which is saved and
		// passed to the listener; a second call on day N+1 does nothing.
		if (mRewardDaily != today) {
			mRewardDaily = today;
			mRewardDailyCount++;
			// Saved before notifying, so with no listener set today's bonus is still used up and
			// the count still rises.
			saveData();

			if (mRewardDailyBonusListener != null) {
				Log.i(TAG, "RewardManager.onRewardDialy()"+ ":DailyCount"
						+ mRewardDailyCount);
				mRewardDailyBonusListener.onRewardDailyBonus(mRewardDailyCount);
			}
		}
	}
	
	/**
	 * デイリーボーナスをコール
	 */
	public void onRewardDailyBonus() {
		// Same as popupRewardDailyBonus, under the listener's method name.
		popupRewardDailyBonus();
	}
	
}
