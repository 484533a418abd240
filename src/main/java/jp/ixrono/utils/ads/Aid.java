/*
 * Wraps one static AdController shared by every caller: init stores the activity, creates the
 * controller on the first call only and switches it to popup images. setMarket stops preloading,
 * changes the creative style and restarts preloading. If construction throws, the exception is
 * printed and the controller stays null.
 */
package jp.ixrono.utils.ads;

import android.app.Activity;
import android.app.Dialog;

import jp.live_aid.aid.AdController;
import jp.live_aid.aid.AdController.CreativeStyle;
import jp.live_aid.aid.AdController.DialogType;

public class Aid {
	static Activity mActivity;
	private static AdController _adController;

	public static void setMarket(CreativeStyle style) {
		_adController.stopPreloading();
		_adController.setCreativeStyle(style);
		_adController.startPreloading();
	}

	public static void init(Activity activity, String media_code) {
		mActivity = activity;

		setUpAidAdController(media_code);

		setMarket(CreativeStyle.POPUP_IMAGE);
	}

	public void onPause() {
		_adController.stopPreloading();
	}

	public void onResume() {
		_adController.startPreloading();
	}

	protected static void setUpAidAdController(String media_code) {
		// Later init calls keep the first controller and its media code.
		if (null == _adController) {
			try {
				_adController = new AdController(media_code, mActivity) {
					@Override
					protected void dialogDidCreated(Dialog d) {
						d.setCancelable(false); // 広告ダイアログの消去をbackキーで不可にする
						super.dialogDidCreated(d);
					}
				};
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void showDialog(DialogType type) {
		_adController.showDialog(type);
	}

}
