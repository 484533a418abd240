package com.hg.android.mg.notifications;

/**
 * Told which button of a notification popup the user pressed.
 */
public interface PopupListener {

	void onAccept();

	void onPostpone();

	void onReject();
}
