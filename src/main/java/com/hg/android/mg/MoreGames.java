package com.hg.android.mg;

import android.content.Context;
import android.content.SharedPreferences;

import com.hg.android.Configuration;
import com.hg.android.CoreTypes.NSDictionary;

/**
 * Switches of the more-games library, read from the "moregames" feature of the Configuration:
 * {@code <key>intro</key><true/>} turns on the intro page shown by MoreGamesWebActivity,
 * {@code <key>button</key><true/>} a more-games button.
 */
public class MoreGames {

	public static final String FEATURE_NAME = "moregames";
	public static final String KEY_INTRO = "intro";
	public static final String KEY_BUTTON = "button";
	public static final String PREFERENCES_NAME = "moregames";

	public static boolean hasMoreGamesIntro() {
		return isSwitchedOn(KEY_INTRO);
	}

	public static boolean hasMoreGamesButton() {
		return isSwitchedOn(KEY_BUTTON);
	}

	/**
	 * Preferences of the library (e.g. the notification schedules); needs Configuration.init.
	 */
	public static SharedPreferences getSharedPreferences() {
		// Before Configuration.init, getConfigutation returns null and this line throws
		// NullPointerException.
		return Configuration.getConfigutation().getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static boolean isSwitchedOn(String key) {
		NSDictionary feature = Configuration.getFeature(FEATURE_NAME);
		// Only a boolean true switches a key on. A string "true" or an integer 1 leaves it off.
		return feature != null && Boolean.TRUE.equals(feature.objectForKey(key));
	}
}
