// Stand-in for the AppC Cloud SDK: net.app_c.cloud.sdk.AppCCloud (+ API, Ad). No network here:
// the ad calls have nothing to show and only log.
package net.app_c.cloud.sdk;

import android.app.Activity;
import android.util.Log;

public class AppCCloud {
	private static final String TAG = "AppCCloud";

	public enum API {
		REWARD
	}

	public final Ad Ad = new Ad();

	public AppCCloud(Activity activity) {
	}

	public AppCCloud on(API api) {
		Log.d(TAG, "on " + api);
		return this;
	}

	public AppCCloud start() {
		Log.d(TAG, "start");
		return this;
	}

	public class Ad {
		public void callWebActivity() {
			Log.d(TAG, "callWebActivity: no network, no ad list");
		}

		public void callCutinFinish() {
			Log.d(TAG, "callCutinFinish: no network, no cut-in");
		}
	}
}
