// Stand-in for Google Play services analytics: com.google.android.gms.analytics.Tracker.
// Records every hit it is sent (in memory, logged with Log.d); getSentHits() lists them.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private static final String TAG = "Tracker";

	private final String mTrackingId;
	private final List<Map<String, String>> mSentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private String mScreenName;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&tid", mTrackingId);
		if (mScreenName != null) {
			hit.put("&cd", mScreenName);
		}
		mSentHits.add(hit);
		Log.d(TAG, "hit: " + hit);
	}

	public List<Map<String, String>> getSentHits() {
		return mSentHits;
	}
}
