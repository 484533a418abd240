// Stand-in for Google Play services ads: com.google.android.gms.ads.InterstitialAd. No network:
// a load reports to the listener on the main looper (failing as invalid without an ad unit id);
// show() of a loaded ad opens and closes an empty ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class InterstitialAd {
	private static final String TAG = "InterstitialAd";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mAdUnitId;
	private AdListener mAdListener;
	private boolean mLoaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mLoaded = !TextUtils.isEmpty(mAdUnitId);
				AdListener listener = mAdListener;
				if (listener == null) {
					return;
				}
				if (mLoaded) {
					listener.onAdLoaded();
				} else {
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
				}
			}
		});
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void show() {
		if (!mLoaded) {
			Log.d(TAG, "show: no ad loaded");
			return;
		}
		mLoaded = false;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AdListener listener = mAdListener;
				if (listener != null) {
					listener.onAdOpened();
					// The ad closes at once here; a real interstitial closes only when dismissed.
					listener.onAdClosed();
				}
			}
		});
	}
}
