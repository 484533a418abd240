package com.hg.android.mg;

import android.webkit.WebView;

/**
 * Hooks of the app into MoreGamesWebActivity; the class is named by the string resource
 * moregames_webview_activity_listener and created with its no-argument constructor.
 */
public interface MoreGamesActivityListener {

	/**
	 * Called when the web view is set up; returning true means the listener loads the page itself.
	 */
	boolean onCreate(WebView webView);

	/**
	 * Called when the activity is destroyed.
	 */
	void dispose();

	/**
	 * Called for the button that leaves the intro; returning true means the listener has handled
	 * it.
	 */
	boolean onWebviewButton(MoreGamesWebActivity activity);
}
