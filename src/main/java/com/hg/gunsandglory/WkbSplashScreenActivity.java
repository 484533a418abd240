/*
 * Shows the second splash screen and starts a Loader with this activity. requestAd decides whether
 * ads apply: only when the package name contains "free" and the owned items lack "remove_ads".
 * Otherwise it goes straight to the main menu. When ads apply, it reads the publisher id from the
 * "admob" feature dictionary, or failing that from the manifest meta-data, and creates an
 * interstitial with it. Key presses are swallowed, and onDestroy detaches the ad listener.
 */
package com.hg.gunsandglory;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.hg.gunsandglory.util.NSDictionary;

import java.util.Arrays;
import java.util.HashSet;

import jp.ixrono.gunsandglory.gp.R;

public class WkbSplashScreenActivity extends BaseActivity {

    private static final boolean IS_AU_AUTH = false;
    /**
     * Set in onPause and cleared on regaining focus, the same as in the first splash screen.
     */
    public boolean isSuspend = false;

    @Override
    protected void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSuspend = false;
        setContentView(R.layout.screen_splash_wkb);
	Loader loadingThread = new Loader(this);
        loadingThread.start();
    }

    @Override
    protected void onPause () {
        super.onPause();
        isSuspend = true;
    }

    @Override
    public void onWindowFocusChanged (final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            isSuspend = false;
        }
    }

    private AdRequest mAdRequest;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // The ad exists only after requestAd has taken the ads path, hence the null check.
        if (mInterstitialAd != null) {
            mInterstitialAd.setAdListener(null);
        }
    }

    private boolean mAdIncluded;

    public void requestAd () {
	// For example, a package name containing "free" whose owner has not bought "remove_ads" gets
	// ads; any other combination skips them.
	mAdIncluded = (getPackageName().contains("free") && !GameActivity.getInstance().mOwnedItems.contains("remove_ads"));
	Log.e("hg.ads", "item purchased: "+GameActivity.getInstance().mOwnedItems.contains("remove_ads"));
	if (!mAdIncluded) {
	    continueAppLoading();
	    return;
	}
	NSDictionary admobData = GunsAndGloryApp.getApplication().getFeature("admob");
	String publisherID = null;
	if (admobData != null) {
	    publisherID = admobData.getStringValue("publisher.id");
	}
	// Fallback to the manifest meta-data; if the bundle is missing, the exception is swallowed and
	// publisherID stays null.
	if (publisherID == null) {
	    try {
		ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		Bundle bundle = ai.metaData;
		publisherID = bundle.getString("ADMOB_INTERSTITIAL_PUBLISHER_ID");
	    } catch (final Exception e) {
	    }
	}
	mInterstitialAd = new InterstitialAd(this);
	// set the ad unit ID
	mInterstitialAd.setAdUnitId(publisherID);

	new HashSet<String>(Arrays.asList(getResources().getString(R.string.T_KEYWORDS_ADMOB).split(" ")));
    }

    @Override
    public boolean onKeyDown (final int keyCode, final KeyEvent event) {
        // do nothing
        return true;
    }

    @Override
    protected void onActivityResult (final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // callback when the activities ran by this activity finished


    }

    /**
     * Leaves this splash for the main menu; it is called directly when no ads are included.
     */
    private void continueAppLoading () {
        // -----------------------------------------------------
        // start next activity
        // -----------------------------------------------------
        GameActivity.switchActivity(MainMenuScreenActivity.class);
    }
}
