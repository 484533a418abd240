/*
 * Rotates a house banner through a fixed set of drawable images in one reusable ImageView and
 * opens the store entry for the image shown when it is tapped. mlist holds a shuffled order of
 * indices into three parallel arrays, which must keep the same length and order. setAdBannerRamdom
 * advances mIdx, sets the image and click target and calls startTimer, whose background thread
 * sleeps mInterval milliseconds and then posts the next rotation to the UI thread, so rotation
 * keeps going on its own.
 */
package jp.ixrono.utils.ads;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;

import jp.ixrono.utils.R;
import jp.ixrono.utils.Utils;

public class Ads_WKB {
	private Thread mThread;
	private boolean mIsUpdate;

	ArrayList<Integer> mlist;

	private int mIdx;

	private ImageView mImageView;

	final int[] mResId = { R.drawable.adbanner_anotherworld,
			R.drawable.adbanner_ein_a, R.drawable.adbanner_colorcross,
			R.drawable.adbanner_farmfrenzy, R.drawable.adbanner_farminvasion,
			R.drawable.adbanner_guns3, R.drawable.adbanner_puppies,
			R.drawable.adbanner_rtype_a, R.drawable.adbanner_townsmenr,
			R.drawable.adbanner_zombiekingdom
			};

	final String[] mResUrl = { "jp.ixrono.anotherworld", "jp.ixrono.einstein.full.gp",
			"jp.co.wkb.colorcross.lite.gp", "com.wkb.farmfrenzylite",
			"jp.ixrono.farminvasion.gp", "jp.ixrono.gng3.gp", "jp.ixrono.savepuppies.gp",
			"jp.ixrono.rtype", "jp.ixrono.townsmenr_lite", "jp.ixrono.zombiekingdom.gp"
			 };

	final String[] mResTrackMes = { "/OnClickAdWKBBanner/AnotherWorld",
			"/OnClickAdWKBBanner/EinA", "/OnClickAdWKBBanner/ColorCrossLite",
			"/OnClickAdWKBBanner/FarmFrenzyLite",
			"/OnClickAdWKBBanner/Farminvasion", "/OnClickAdWKBBanner/Guns3",
			"/OnClickAdWKBBanner/Puppies", "/OnClickAdWKBBanner/RType",
			"/OnClickAdWKBBanner/TownsmenR",
			"/OnClickAdWKBBanner/ZombieKingdom"
			};

	private int mInterval = 30000;

	private Activity mActivity;

	/**
	 * The banner is 320 by 50 dp, centred in its parent; mIdx starts at 0, so the first rotation
	 * shows the image at mlist's second entry.
	 */
	public Ads_WKB(Activity activity) {
		mActivity = activity;

		LayoutInflater inflater = mActivity.getLayoutInflater();

		RelativeLayout.LayoutParams mAdWKBParams = new RelativeLayout.LayoutParams(
				(int) Utils.DPtoPX(320), (int) Utils.DPtoPX(50));

		mAdWKBParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		mAdWKBParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		mImageView = (ImageView) inflater.inflate(R.layout.ads_adwkb, null);

		mImageView.setLayoutParams(mAdWKBParams);

		mlist = new ArrayList<Integer>();
		for (int i = 0; i < mResId.length; i++) {
			mlist.add(i);
		}
		Collections.shuffle(mlist);

		mIsUpdate = false;
	}

	public void setInterval(int interval) {
		mInterval = interval;
	}

	public void startTimer() {
		// mIsUpdate allows one pending timer: calls while it sleeps do nothing. It is cleared
		// before the next rotation is posted so that rotation can start a new timer.
		if (!mIsUpdate) {
			mIsUpdate = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(mInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mIsUpdate = false;
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setAdBannerRamdom();
						}
					});
				}
			}
			).start();
			
		}
	}

	public void stopTimer() {
	}

	public void setAdBannerRamdom() {
		// With 10 images, calls move mIdx through 1 to 9; the next reaches 10, wraps to 0 and
		// reshuffles, so each later cycle shows all ten once in a new order.
		mIdx++;

		// 全ての広告を一周したらもう一度最初から表示
		if (mIdx == mResId.length) {
			mIdx = 0;
			Collections.shuffle(mlist);
		}
		mImageView.setImageResource(this.mResId[mlist.get(mIdx)]);

		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads mIdx at click time, so the tap opens the entry for the image currently
				// shown.
				Utils.goToMarket(mActivity, mResUrl[mlist.get(mIdx)]);
			}
		});

		mImageView.invalidate();

		startTimer();
	}

	public View getAdBanner() {
		if (mActivity == null) {
			return null;
		} else {
			// Each call advances the rotation, so asking for the banner again changes the image.
			setAdBannerRamdom();
			return mImageView;
		}
	}
}
