/*
 * Builds and rotates an ad banner footer and shows interstitial, exit and start-up popups for one
 * activity through several ad SDKs. The constructor records itself as the shared instance, sets up
 * Utils, the banner type table, Aid, Bead, AppC and the AdMob interstitial, then restores the
 * popup counters from SharedPreferences. Banners need setLayout first, then initAdBanner or
 * initAdBannerRight to add the footer and find its ads_parent frame; setAdBannerRamdom then builds
 * a view with getAdBanner and swaps it in with setAdBanner. Popup methods bump a persisted counter
 * and show something only once it reaches its maximum.
 */
package jp.ixrono.utils.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.telteza.sdk.Bead;
import jp.telteza.sdk.Bead.ContentsOrientation;
import jp.live_aid.aid.AdController.DialogType;
import jp.ixrono.utils.R;
import jp.ixrono.utils.Utils;

import net.app_c.cloud.sdk.AppCBannerView;
import net.app_c.cloud.sdk.AppCCloud;
import net.app_c.cloud.sdk.AppCCloud.API;
import net.app_c.cloud.sdk.AppCMoveIconView;

public class AdManager {
	private static final String TAG = "AdManager";

	private static final String PREF_NAME = "preferenceAdManager";
	private static final String PREF_KEY_POPUP_CURRENT_COUNT = "mPopupCurrentCount";
	private static final String PREF_KEY_ONSTART_POPUP_CURRENT_COUNT = "mOnStartPopupCurrentCount";

	/**
	 * Holds the most recently constructed manager, so getInstance returns null until the
	 * constructor has run.
	 */
	public static AdManager mInstance;

	private Activity mActivity = null;

	private RelativeLayout mRelativeLayout = null;
	private RelativeLayout mAdRootLayout = null;
	private LinearLayout mAdFrameLayout = null;

	private boolean mIsUpdate = false;

	// 広告のインターバル(ミリ秒？）
	private int mInterval = 120000;

	// ゲーム終了時のポップアップ表示頻度
	private int mPopupCountMax = 5;
	// ゲーム終了時のポップアップカウント数
	private int mPopupCurrentCount = 0;
	// ゲーム起動時のポップアップ表示頻度
	private int mOnStartPopupCountMax = 5;
	// ゲーム起動時のポップアップカウント数
	private int mOnStartPopupCurrentCount = 0;

	// AID
	public Aid mAdAid = null;

	// Bead
	public Bead mAdBead = null;
	public Bead mAdBeadExit = null;

	// AppC
	public AppCCloud mAdAppCCloud;

	// WKB広告
	private Ads_WKB mAdWKB;

	// バナー広告ランダム表示用テーブル
	private int[] mAdBannerTypeTable;

	// AdMobインタースティシャル用
	private InterstitialAd mInterstitialAd;

	// GameFeat
	public GameFeatAppController mGFfAppController;

	private int mAdType;

	private boolean mIsShowPrelude = false;

	public static AdManager getInstance() {
		return mInstance;
	}

	/**
	 * mActivity is assigned before the init calls because each of them reads resources or the
	 * configuration through it, and loadData runs last so the stored counts replace the zero
	 * defaults.
	 */
	public AdManager(Activity activity) {
		mInstance = this;

		// ユーティリティの初期化
		Utils.init(activity);

		mActivity = activity;

		initAdBannerTypeTable();

		initAID();
		initBead();

		initExChanger();

		initAppCCloud();

		// AdMob用のインタースティシャルの初期化
		initInterstitialAd();

		// 以前の情報を読み込み
		loadData();

		Log.i(TAG, "deviceID:" + Utils.getDeviceID());
	}

	// データの読み込み
	private void loadData() {
		SharedPreferences pref;
		// Each stored count defaults to the field's current value, 0 on first run, so counting
		// starts from zero when nothing has been saved.
		pref = mActivity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		mOnStartPopupCurrentCount = pref.getInt(PREF_KEY_ONSTART_POPUP_CURRENT_COUNT,
				mOnStartPopupCurrentCount);
		mPopupCurrentCount = pref.getInt(PREF_KEY_POPUP_CURRENT_COUNT, mPopupCurrentCount);
	}

	// データの保存
	private void saveData() {
		SharedPreferences pref = mActivity.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(PREF_KEY_ONSTART_POPUP_CURRENT_COUNT,
				mOnStartPopupCurrentCount);
		editor.putInt(PREF_KEY_POPUP_CURRENT_COUNT, mPopupCurrentCount);
		// commit writes synchronously; it runs on every increment and reset, so the counts survive
		// a restart of the app.
		editor.commit();
	}

	// 指定されたIDの広告Viewの作成
	public View getAdBanner(int adType) {
		// Returns null when there is no activity or when adType has no case below, such as NEND,
		// ADLANTIS, AMOAD or ADGENERATION; setAdBanner ignores null, so the banner already shown
		// stays in place.
		View view = null;
		LayoutInflater inflater = null;

		if (mActivity != null) {
			inflater = mActivity.getLayoutInflater();
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			switch (adType) {
			// mAdWKB is created only by initAdWKB, so that must have been called before this type
			// is requested.
			case AdType.ADTYPE_ADWKB:
				view = mAdWKB.getAdBanner();
				break;
			case AdType.ADTYPE_ADMOB: {
				AdRequest adRequest = new AdRequest.Builder().build();

				AdView adMobView = (AdView) inflater.inflate(
						R.layout.ads_admob, null);
				adMobView.setLayoutParams(rlp);
				// A successful load re-applies visibility only when the footer is already visible,
				// so a hidden footer stays hidden; a failed load picks another random banner,
				// which may be AdMob again.
				adMobView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						// 表示ON
						if (getVisible()) {
							setVisible(true);
						}
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						// 失敗したら違うバナーを表示
						setAdBannerRamdom();
					}
				});
				adMobView.loadAd(adRequest);
				view = adMobView;
				break;
			}
			case AdType.ADTYPE_APPC_BANNER:
				AppCBannerView appCBanner = (AppCBannerView) inflater.inflate(
						R.layout.ads_appc_banner, null);
				view = appCBanner;
				appCBanner.setLayoutParams(rlp);
				break;
			case AdType.ADTYPE_APPC_MOVEICON:
				AppCMoveIconView moveIconView = (AppCMoveIconView) inflater
						.inflate(R.layout.ads_appc_moveicon, null);
				moveIconView.setLayoutParams(rlp);
				view = moveIconView;
				break;
			}
		}

		return view;
	}

	// ランダム表示の広告テーブルセット
	public void setAdBannerTypeRandom(int[] tbl) {
		// Entries are AdType ids, and only those getAdBanner has a case for produce a view.
		mAdBannerTypeTable = tbl;
	}

	// ランダム表示の広告IDを取得
	public int getAdBannerTypeRandom() {
		// Picks the entry at index Utils.rand(length); an empty table has no valid index.
		int adType = mAdBannerTypeTable[Utils.rand(mAdBannerTypeTable.length)];

		return adType;
	}

	// 広告テーブルの初期化
	private void initAdBannerTypeTable() {
		// Orientation is read once, at construction. In landscape only ADWKB of the four entries
		// has a case in getAdBanner, so the other picks leave the current banner unchanged.
		if (isLandscape()) {
			mAdBannerTypeTable = new int[] { AdType.ADTYPE_ADWKB,
					AdType.ADTYPE_NEND, AdType.ADTYPE_AMOAD,
					AdType.ADTYPE_ADGENERATION };
		} else {
			mAdBannerTypeTable = new int[] { AdType.ADTYPE_ADMOB,
					AdType.ADTYPE_ADWKB, AdType.ADTYPE_APPC_MOVEICON,
					AdType.ADTYPE_NEND, AdType.ADTYPE_ADLANTIS,
					AdType.ADTYPE_AMOAD, AdType.ADTYPE_ADGENERATION };
		}
	}

	/**
	 * Skipped entirely unless setLayout has supplied a container. y becomes the footer's top
	 * margin, layout places it at once instead of waiting for a layout pass, and the footer starts
	 * INVISIBLE.
	 */
	public void initAdBanner(final int y) {
		if (mRelativeLayout != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LayoutInflater inflater = mActivity.getLayoutInflater();
					mAdRootLayout = (RelativeLayout) inflater.inflate(
							R.layout.layout_ads, null);
					mRelativeLayout.addView(mAdRootLayout);
					MarginLayoutParams mlp = (MarginLayoutParams) mAdRootLayout
							.getLayoutParams();
					mlp.topMargin = y;
					mAdRootLayout.layout(mlp.leftMargin, mlp.topMargin,
							mlp.rightMargin, mlp.topMargin
									+ mAdRootLayout.getMeasuredHeight());
					// Found through the activity, which works because the footer was just added to
					// a view in its hierarchy; setAdBanner does nothing until this field is set.
					mAdFrameLayout = (LinearLayout) mActivity
							.findViewById(R.id.ads_parent);

					mAdRootLayout.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * Same steps as initAdBanner with the right-aligned header layout; either call replaces
	 * mAdRootLayout and mAdFrameLayout with the newly added layout.
	 */
	public void initAdBannerRight(final int y) {
		if (mRelativeLayout != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LayoutInflater inflater = mActivity.getLayoutInflater();

					mAdRootLayout = (RelativeLayout) inflater.inflate(
							R.layout.layout_ads_header_right, null);
					mRelativeLayout.addView(mAdRootLayout);

					MarginLayoutParams mlp = (MarginLayoutParams) mAdRootLayout
							.getLayoutParams();
					mlp.topMargin = y;
					mAdRootLayout.layout(mlp.leftMargin, mlp.topMargin,
							mlp.rightMargin, mlp.topMargin
									+ mAdRootLayout.getMeasuredHeight());

					mAdFrameLayout = (LinearLayout) mActivity
							.findViewById(R.id.ads_parent);

					mAdRootLayout.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	public void setAdBannerRamdom() {
		if (mRelativeLayout != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Offline the choice falls back to ADWKB, whose images come from the app's own
					// drawables; online it is drawn from the random table.
					if (Utils.isConnectNetwork()) {
						setAdBanner(getAdBanner(getAdBannerTypeRandom()));
					} else {
						setAdBanner(getAdBanner(AdType.ADTYPE_ADWKB));
					}
					startTimer();
				}
			});
		}
	}

	public void setAdBanner(View adView) {
		if (mAdFrameLayout != null && adView != null) {
			mAdFrameLayout.removeAllViews();
			mAdFrameLayout.addView(adView);
		}
	}

	// タイマーの停止（休眠？）
	private void stopTimer() {
	}

	// タイマーのスタート（更新開始）
	private void startTimer() {
	}

	public void setLayout(RelativeLayout layout) {
		mRelativeLayout = layout;
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void onClickButtonBack() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Changes the banner and counts one step toward the exit cut-in popup, which
				// shares its counter with popupAd.
				setAdBannerRamdom();
				popupAdCutIn();
			}
		});
	}

	public void onExit() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showExitAd();
			}
		});
	}

	/*
	 * 終了時用のポップアップ広告表示処理 popupAd()とほぼ同じ
	 */
	public void popupAdCutIn() {
		addPopupCount();
		if (isPopup()) {
			resetPopupCount();
			int idx = Utils.rand(100) % 3;
		}
	}

	/**
	 * Example with mPopupCountMax 5: the first four calls only count; the fifth reaches 5, resets
	 * the count to 0 and shows the AdMob interstitial only when idx is 1, otherwise nothing.
	 */
	public void popupAd() {
		addPopupCount();
		if (isPopup()) {
			resetPopupCount();
			int idx = Utils.rand(100) % 2;
			switch (idx) {
			case 1:
				popupInterstitialAd();
				break;
			}
		}
	}

	private void initExChanger() {

	}

	public void showExitAd() {
		// ランダムで広告を切り替え
		// バナー広告もここで表示
		setAdBannerRamdom();
		// idx 0 shows the Bead exit ad and idx 1 the Aid exit dialog; without a network idx is
		// forced to 1, so the Aid dialog is used.
		int idx = Utils.rand(100) % 2;
		if (!Utils.isConnectNetwork()) {
			idx = 1;
		}
		switch (idx) {
		case 0:
			mAdBeadExit.showAd(mActivity);
			break;
		case 1:
			Aid.showDialog(DialogType.ON_EXIT);
			break;
		case 3: {
			mAdAppCCloud.Ad.callCutinFinish();
			break;
		}
		}
	}

	public void popupInterstitialAd() {
		// Shows only an interstitial that has finished loading; otherwise the call does nothing
		// and the chance is not queued.
		if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
	}

	public void requestInterstitialAd() {
		if (mInterstitialAd != null) {
			// Create an ad request.
			AdRequest adRequest = new AdRequest.Builder().build();

			// Load the interstitial ad.
			mInterstitialAd.loadAd(adRequest);
		}
	}

	// Invoke popupInterstitialAd() when you are ready to display an interstitial.
	public void initInterstitialAd() {
		// The ad unit id comes from the admob_interstitial_id string resource. The listener
		// requests a new ad after each close and, with no delay, after each failed load, and the
		// first request is made here, so popupInterstitialAd normally finds one loaded.
		Resources res = mActivity.getResources();

	    // Create an interstitial ad.
		 String admob_interstitial_id = 
	    		res.getString(R.string.admob_interstitial_id);

		 mInterstitialAd = new InterstitialAd(mActivity);
		 mInterstitialAd.setAdUnitId(admob_interstitial_id);
		 mInterstitialAd.setAdListener(new AdListener() {
			 @Override
			 public void onAdClosed() {
				 super.onAdClosed();
				 requestInterstitialAd ();
			 }

			 @Override
			 public void onAdLoaded() {
				 super.onAdLoaded();
			 }

			 @Override
			 public void onAdFailedToLoad(int errorCode) {
				 super.onAdFailedToLoad(errorCode);
				 requestInterstitialAd ();
			 }
		 });

		 requestInterstitialAd ();
	}

	// Beadの初期化
	private void initBead() {
		Resources res = mActivity.getResources();

		String code = res.getString(R.string.bead_media_code);

		// Two Bead instances share the media code: the optional one is shown by popupOnStart and
		// the exit one by showExitAd, and both start loading here.
		mAdBead = Bead.createOptionalInstance(code, 1,
				ContentsOrientation.Auto);
		mAdBead.requestAd(mActivity);

		mAdBeadExit = Bead.createExitInstance(code, ContentsOrientation.Auto);
		mAdBeadExit.requestAd(mActivity);
	}

	// AIDの初期化
	private void initAID() {
		// mAdAid is only kept for getAid; the set-up goes through Aid's static members, and
		// Aid.init is what makes Aid.showDialog usable.
		mAdAid = new Aid();

		Resources res = mActivity.getResources();

		String code = res.getString(R.string.aid_media_code);

		Aid.init(mActivity, code);
	}

	private void initGameFeat() {
		// GameFeat（AppliPromotion）用のクラスを作成
		mGFfAppController = new GameFeatAppController();
	}

	private void initAppCCloud() {
		// インスタンス生成
		mAdAppCCloud = new AppCCloud(mActivity).on(API.REWARD).start();
	}

	public void onPause() {
		stopTimer();
	}

	public void onResume() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	public void onStart() {
		// GameFeat（AppliPromotion）の起動認証を実施
		if (mGFfAppController != null) {
			mGFfAppController.activateGF(mActivity, true, true, true);
		}
	}

	public void onClickButtonMoreGames() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showMoreGames();
			}
		});
	}

	public void showMoreGames() {
		// idx 0 opens AppC's web activity; idx 1 does nothing.
		int idx = Utils.rand(100) % 2;
		switch (idx) {
		case 0:
			mAdAppCCloud.Ad.callWebActivity();
			break;
		}
	}

	/*
	 * Beadを取得
	 */
	public Bead getBead() {
		return mAdBead;
	}

	public Bead getBeadExit() {
		return mAdBeadExit;
	}

	public Aid getAid() {
		return mAdAid;
	}

	/*
	 * ゲーム終了時のポップアップ表示頻度（何回に1回表示するか）を設定
	 */
	public void setPopupProbability(int count) {
		// count is the number of calls per popup: 1 shows on every call and 5 on every fifth; 0 or
		// less also shows on every call, because isPopup compares with >=.
		mPopupCountMax = count;
	}

	private boolean isPopup() {
		// If the maximum is lowered below a restored count, >= still fires on the next call and
		// the reset brings the count back to zero.
		return mPopupCurrentCount >= mPopupCountMax;
	}

	private void resetPopupCount() {
		mPopupCurrentCount = 0;
		saveData();
	}

	private void addPopupCount() {
		mPopupCurrentCount++;
		saveData();
	}

	public void initAdWKB() {
		mAdWKB = new Ads_WKB(mActivity);
	}

	public void setInterval(int interval) {
		mInterval = interval;
	}

	/*
	 * ゲーム起動時のポップアップ表示頻度（何回に1回表示するか）を設定
	 */
	public void setOnStartPopupProbability(int count) {
		mOnStartPopupCountMax = count;
	}

	private boolean isOnStartPopup() {
		return mOnStartPopupCurrentCount >= mOnStartPopupCountMax;
	}

	private void resetOnStartPopupCount() {
		mOnStartPopupCurrentCount = 0;
		saveData();
	}

	private void addOnStartPopupCount() {
		mOnStartPopupCurrentCount++;
		saveData();
	}

	/*
	 * ゲーム起動時のポップアップ広告を表示
	 */
	public void popupOnStart() {
		// Counting mirrors popupAd with its own counter and maximum. idx 0 shows the Bead optional
		// ad, idx 1 the Aid on-demand dialog, and idx 2 shows nothing even though the count was
		// reset.
		addOnStartPopupCount();
		if (isOnStartPopup()) {
			resetOnStartPopupCount();

			int idx = Utils.rand(100) % 3;
			switch (idx) {
			case 0:
				mAdBead.showAd(mActivity);
				break;
			case 1:
				Aid.showDialog(DialogType.ON_DEMAND);
				break;
			}
		}
	}

	// 広告フッターの縦位置を取得
	public int getAdFotterTop() {
		int y = mActivity.getResources().getDisplayMetrics().heightPixels;
		// Display height minus Utils.DPtoPX(60); for example a 1920-pixel-tall display where that
		// call returns 180 gives a top of 1740.
		return y - (int) Utils.DPtoPX(60);
	}

	// 広告フッターの横幅を取得
	public int getAdWidth() {
		// Converted from 320 with Utils.DPtoPX, while move places the footer with a raw 320 by 50
		// pixels.
		int width = (int) Utils.DPtoPX(320);
		return width;
	}

	// 広告フッター表示状態の取得
	public boolean getVisible() {
		// Needs initAdBanner or initAdBannerRight to have set mAdRootLayout; INVISIBLE and GONE
		// both read as not visible.
		return mAdRootLayout.getVisibility() == View.VISIBLE;
	}

	// 広告フッター表示状態の設定
	public void setVisible(final boolean visible) {
		// Does nothing before the footer exists. Hiding uses GONE rather than the INVISIBLE set at
		// creation, and showing sets GONE and then VISIBLE before invalidating.
		if (mAdRootLayout != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mAdRootLayout.getVisibility() == View.VISIBLE) {
						
					}
					if (visible) {

						mAdRootLayout.setVisibility(View.GONE);
						mAdRootLayout.setVisibility(View.VISIBLE);
						mAdRootLayout.invalidate();
					} else {
						stopTimer();
						mAdRootLayout.setVisibility(View.GONE);
						mAdRootLayout.invalidate();
					}
				}
			});
		}
	}

	// 現在、画面が横向きか
	public boolean isLandscape() {
		Configuration config = mActivity.getResources().getConfiguration();
		return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	// 広告フッターの高さを指定
	public void setAdBannerTop(int top) {
		// Moves the ads_parent frame, not the footer root, using the root's measured height for
		// the bottom edge; the guard checks only mAdRootLayout.
		if (mAdRootLayout != null) {

			MarginLayoutParams mlp = (MarginLayoutParams) mAdFrameLayout
					.getLayoutParams();
			mlp.topMargin = top;
			mAdFrameLayout.layout(mlp.leftMargin, mlp.topMargin,
					mlp.leftMargin + mAdFrameLayout.getWidth(), mlp.topMargin
							+ mAdRootLayout.getMeasuredHeight());
		}
	}

	// 広告フッターを移動させる
	public void move(final int left, final int top) {
		if (mAdRootLayout != null) {
			// new Handler() binds to the calling thread's Looper, so move must be called from a
			// thread that has one; the layout change then runs later on that thread with a pixel
			// size of 320 by 50.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					MarginLayoutParams mlp = (MarginLayoutParams) mAdRootLayout
							.getLayoutParams();
					int width = 320;
					int height = 50;

					mlp.leftMargin = left;
					mlp.topMargin = top;

					mAdRootLayout.layout(left, top, left + width, top + height);

				}
			});
		}
	}

	public void showPrelude() {
	}

	public void dismissPrelude() {
	}

}
