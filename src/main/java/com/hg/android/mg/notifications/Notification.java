package com.hg.android.mg.notifications;

import android.app.Activity;
import android.content.SharedPreferences;

import com.hg.android.mg.MoreGames;

import java.util.Date;

/**
 * A popup of the more-games library with a schedule kept in the library's preferences: whether it
 * is closed for good, the date it may show next, and how many showings remain. The keys are
 * prefixed with the class name.
 */
public abstract class Notification {

	protected boolean closed = false;
	protected Date nextNotificationDate;
	protected Integer remaining;

	/**
	 * Reads the stored schedule. A notification once closed stays closed.
	 */
	public void setup() {
		SharedPreferences prefs = MoreGames.getSharedPreferences();
		// A notification already closed in memory stays closed even when the stored flag is false.
		closed = closed || prefs.getBoolean(key("closed"), false);
		// The contains check keeps a missing date null instead of the epoch time 0.
		nextNotificationDate = prefs.contains(key("next")) ? new Date(prefs.getLong(key("next"), 0)) : null;
		// Likewise, a missing count stays null rather than 0.
		remaining = prefs.contains(key("remaining")) ? Integer.valueOf(prefs.getInt(key("remaining"), 0)) : null;
	}

	public abstract void display(Activity context);

	/**
	 * Closes the notification for good; writeConfig stores it.
	 */
	public void close() {
		closed = true;
	}

	/**
	 * Stores the schedule; a missing date or count is removed.
	 */
	public void writeConfig(SharedPreferences prefs) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(key("closed"), closed);
		if (nextNotificationDate != null) {
			edit.putLong(key("next"), nextNotificationDate.getTime());
		} else {
			edit.remove(key("next"));
		}
		if (remaining != null) {
			edit.putInt(key("remaining"), remaining.intValue());
		} else {
			edit.remove(key("remaining"));
		}
		// commit writes synchronously before returning.
		edit.commit();
	}

	private String key(String name) {
		// The key takes the runtime class name, so each subclass keeps its own schedule. Renaming
		// or moving a subclass leaves its stored schedule unread.
		return getClass().getName() + "." + name;
	}
}
