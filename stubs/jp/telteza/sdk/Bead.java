// Stand-in for the Bead ad SDK: jp.telteza.sdk.Bead (+ ContentsOrientation). No network here:
// requestAd preloads nothing, so showAd has no ad to show and only logs.
package jp.telteza.sdk;

import android.app.Activity;
import android.util.Log;

public class Bead {
	private static final String TAG = "Bead";

	public enum ContentsOrientation {
		Auto
	}

	private final String mMediaCode;

	private Bead(String mediaCode) {
		mMediaCode = mediaCode;
	}

	public static Bead createOptionalInstance(String mediaCode, int frequency, ContentsOrientation orientation) {
		return new Bead(mediaCode);
	}

	public static Bead createExitInstance(String mediaCode, ContentsOrientation orientation) {
		return new Bead(mediaCode);
	}

	public void requestAd(Activity activity) {
		Log.d(TAG, "requestAd " + mMediaCode + ": no network, nothing preloaded");
	}

	public void showAd(Activity activity) {
		Log.d(TAG, "showAd " + mMediaCode + ": no ad loaded");
	}
}
