/*
 * Reacts to banner ad load results: on failure it hides the ad view, shows a bottom-centred
 * fallback banner image, and restarts a shared timer; on success it hides that fallback and shows
 * the ad. Both paths reset the same unit-info offset fields in GunsAndGloryThread. The static
 * adTimer is shared by rescheduleAdRequest and scheduledAdCleanup, and both synchronize on the
 * class when replacing or comparing it.
 */
package com.hg.gunsandglory.game;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.hg.android.mg.MoreGames;
import com.hg.gunsandglory.GameScreenActivity;

import java.util.Timer;
import java.util.TimerTask;

import jp.ixrono.gunsandglory.gp.R;

public class GunsAndGloryAdMobListener extends AdListener {
	/**
	 * 1000*60*20 = 1,200,000 ms, a 20-minute period between cleanup runs.
	 */
	private static final long WA_ADMOB_FORCED_REFRESH = 1000 * 60 * 20;
	/**
	 * 90,000 ms, so the retry task fires 90 seconds after a failure.
	 */
	private static final long WA_ADMOB_FAIL_REFRESH_INTERVAL = 90000L;
	
	public static boolean mAdAvailable = false;
	
	public static Timer adTimer;
	
	public static boolean adCleanUp = false;
	
	public static void onFailedToReceiveAd(AdView view, final AdRequest adRequest) {
		Log.i("AdSystem", "onFailedToRecieve");
		// Shows the fallback banner before hiding the ad view, so the banner area stays filled.
		checkInFailOver();
		rescheduleAdRequest(view, adRequest);
		// Removes this listener from the failed view before hiding it.
		view.setAdListener(null);
		view.setVisibility(View.INVISIBLE);
		mAdAvailable = true;
		GunsAndGloryThread.mUnitInfoOffsetForAdMob = 0;
		GunsAndGloryThread.mIncreaseShowUnitOffset = true;
		GunsAndGloryThread.mIncreaseShowUnitOffset = false;
		GunsAndGloryThread.mShowUnitOffsetAnimator = 1.0f;
	}

	public static void onFailedToReceiveRefreshedAd(AdView view, final AdRequest adRequest) {
    	onFailedToReceiveAd(view, adRequest);
	}

	public static void onReceiveAd(AdView mAdMobView) {
		onReceiveRefreshedAd(mAdMobView);
	}
	
	public static void onReceiveRefreshedAd(AdView mAdMobView) {
		// The fallback may never have been created if no failure has happened yet, hence the null
		// check.
		if(mFailOver != null){
			mFailOver.setVisibility(View.GONE);
		}
		mAdMobView.setVisibility(View.VISIBLE);
		mAdAvailable = true;
		GunsAndGloryThread.mUnitInfoOffsetForAdMob = 0;
		GunsAndGloryThread.mIncreaseShowUnitOffset = true;
		GunsAndGloryThread.mIncreaseShowUnitOffset = false;
		GunsAndGloryThread.mShowUnitOffsetAnimator = 1.0f;
	}
	
	private static synchronized void rescheduleAdRequest(final AdView view, final AdRequest adRequest) {
    	try {
    		// Cancelling and dropping the old timer stops its pending tasks, so each failure
    		// leaves only one timer running.
    		if (adTimer != null) {
    			adTimer.cancel();
    			adTimer.purge();
    			adTimer = null;
    		}
    		adTimer = new Timer();
    		adTimer.schedule(new TimerTask(){
    			@Override
    			public void run() {
					GameScreenActivity context = GameScreenActivity.instance;
					if(context != null){
						context.runOnUiThread(new Runnable(){
							@Override
							public void run() {
							}
						});
					}
    			}
    		}, WA_ADMOB_FAIL_REFRESH_INTERVAL);
    		// The cleanup chain is scheduled on the new timer just created above.
    		scheduledAdCleanup(view);
    	} catch (Exception e) {
    		Log.e("GnG", "Schedule Timer", e);
    	}
	}
	
	private static void clearAdViewLeak(AdView view) {
		// Keeps only the last two children; with five children, indices 0 to 2 are removed.
		if (view.getChildCount() > 2)
			view.removeViews(0, view.getChildCount() - 2);
		adCleanUp = false;
	}
	
	private static synchronized void scheduledAdCleanup(final AdView view) {
		if (adTimer == null)
			adTimer = new Timer();
		final Timer timer = adTimer;
		// The task reschedules itself every 20 minutes only while adTimer is still the timer it
		// was posted on, so replacing adTimer ends the old chain.
		adTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				synchronized (GunsAndGloryAdMobListener.class) {
					if (adTimer == timer)
						scheduledAdCleanup(view);
				}
			}}, WA_ADMOB_FORCED_REFRESH);
		if (view != null)
		adCleanUp = true;
	}
	
	public static ImageView mFailOver;
	
	public static void checkInFailOver() {
		// The banner is built and added to the layout only on the first call; later calls take the
		// else branch and only make it visible again.
		if(mFailOver == null){
			mFailOver = new ImageView(GameScreenActivity.instance);
			mFailOver.setImageResource(
				R.drawable.banner
			);
			
			mFailOver.setScaleType(ImageView.ScaleType.FIT_XY);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(GameScreenActivity.mAdWidth, GameScreenActivity.mAdHeight);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mFailOver.setLayoutParams(params);
			mFailOver.setFocusable(true);
			mFailOver.setFocusableInTouchMode(true);
			
			// The banner only opens the browser when a more-games intro or button exists;
			// otherwise clicking it does nothing.
			if (MoreGames.hasMoreGamesIntro() || MoreGames.hasMoreGamesButton()) {
				mFailOver.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// open the more-games page in a browser
						Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse ("http://more.publisher.example/android"));
						GameScreenActivity.instance.startActivity(webIntent);
					}
				});
			}
			
			RelativeLayout mainView = (RelativeLayout) GameScreenActivity.instance.findViewById(R.id.game_screen);
			if(mainView != null) {
				// Blocks focus for the game screen's descendants once the focusable banner is
				// added.
				mainView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

				mainView.addView(mFailOver);
			}
		}else{
			mFailOver.setVisibility(View.VISIBLE);
		}
	}
}
