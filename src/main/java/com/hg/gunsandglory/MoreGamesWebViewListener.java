/*
 * Handles the more-games web screen: onCreate returns false without touching the webview, and the
 * webview button starts the splash screen through the GameActivity instance, finishes the web
 * activity and returns true.
 */
package com.hg.gunsandglory;

import android.content.Intent;
import android.webkit.WebView;

import com.hg.android.mg.MoreGamesActivityListener;
import com.hg.android.mg.MoreGamesWebActivity;

public class MoreGamesWebViewListener implements MoreGamesActivityListener {

	@Override
	public boolean onCreate(WebView webview) {
		return false;
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean onWebviewButton(MoreGamesWebActivity webviewActivity) {
		GameActivity.getInstance().startActivity(new Intent(GameActivity.getInstance(), SplashScreenActivity.class));
		webviewActivity.finish();
		return true;
	}
}
