// Stand-in for the GameFeat SDK: jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController.
// No network here: activation reaches no server and only logs.
package jp.basicinc.gamefeat.android.sdk.controller;

import android.app.Activity;
import android.util.Log;

public class GameFeatAppController {
	private static final String TAG = "GameFeat";

	public void activateGF(Activity activity, boolean flag1, boolean flag2, boolean flag3) {
		Log.d(TAG, "activateGF: no network, not activated");
	}
}
