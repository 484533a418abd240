// Stand-in for the old Google Analytics SDK tracker: com.google.android.apps.analytics.GoogleAnalyticsTracker.
// Records every page view and event it is sent (in memory, logged with Log.d); getTrackedHits() lists them.
package com.google.android.apps.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker sInstance;

	private final List<String> mTrackedHits = Collections.synchronizedList(new ArrayList<String>());

	private GoogleAnalyticsTracker() {
	}

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (sInstance == null) {
			sInstance = new GoogleAnalyticsTracker();
		}
		return sInstance;
	}

	public void trackPageView(String pageUrl) {
		record("pageview " + pageUrl);
	}

	public void trackEvent(String category, String action, String label, int value) {
		record("event " + category + "/" + action + "/" + label + "/" + value);
	}

	private void record(String hit) {
		mTrackedHits.add(hit);
		Log.d(TAG, hit);
	}

	public List<String> getTrackedHits() {
		return mTrackedHits;
	}
}
