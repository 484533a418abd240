// Stand-in for Google Play services ads: com.google.android.gms.ads.AdView. No network: a load
// puts an empty view in the banner and reports to the listener on the main looper; a request
// without an ad unit id (set in code or as an "adUnitId" layout attribute) fails as invalid.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private AdSize mAdSize;
	private String mAdUnitId;
	private AdListener mAdListener;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if ("adUnitId".equals(attrs.getAttributeName(i))) {
				mAdUnitId = attrs.getAttributeValue(i);
			}
		}
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	/**
	 * The ad size is never checked here; Play services throws if it is unset.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AdListener listener = mAdListener;
				if (TextUtils.isEmpty(mAdUnitId)) {
					if (listener != null) {
						listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
					}
					return;
				}
				addView(new View(getContext()));
				if (listener != null) {
					listener.onAdLoaded();
				}
			}
		});
	}
}
