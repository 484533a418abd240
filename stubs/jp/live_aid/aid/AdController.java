// Stand-in for the AID ad SDK: jp.live_aid.aid.AdController (+ CreativeStyle, DialogType). No
// network here: preloading fetches nothing, so showDialog has no ad and creates no dialog.
package jp.live_aid.aid;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

public class AdController {
	private static final String TAG = "AdController";

	public enum CreativeStyle {
		POPUP_IMAGE
	}

	public enum DialogType {
		ON_DEMAND, ON_EXIT
	}

	private final String mMediaCode;
	private CreativeStyle mCreativeStyle;

	public AdController(String mediaCode, Activity activity) {
		mMediaCode = mediaCode;
	}

	public void setCreativeStyle(CreativeStyle style) {
		mCreativeStyle = style;
	}

	public void startPreloading() {
		Log.d(TAG, "startPreloading " + mMediaCode + " " + mCreativeStyle + ": no network, nothing preloaded");
	}

	public void stopPreloading() {
	}

	public void showDialog(DialogType type) {
		Log.d(TAG, "showDialog " + type + ": no ad preloaded");
	}

	/** Called with each ad dialog before it shows. */
	protected void dialogDidCreated(Dialog dialog) {
	}
}
