/*
 * Hosts the in-game screen: onCreate sets up the shared scaling factor, an optional banner ad with
 * its framing background and a remove-ads button, and the heads-up number displays, all fed from
 * static state in GunsAndGloryThread. The running game loop lives in Playfield.mThread, which this
 * activity wakes on resume, stops and joins on finish and destroy, and feeds with touch and key
 * events unless a dialog is open. Dialogs go through displayDialog, which sets the static
 * displayDialog flag and calls showDialog on the UI thread, so onCreateDialog builds each dialog
 * and onPrepareDialog fills it. Button results come back through onDialogOk, onDialogCancel,
 * onDismiss and onFadeDialog, which clear that flag and change unit selection, cash, level flags
 * on the game thread, or the current activity. Ad state and the remove_ads purchase decide layout
 * offsets and whether continueAd restarts, advances or leaves the level.
 */
package com.hg.gunsandglory;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.hg.gunsandglory.datastorage.GameDesignData;
import com.hg.gunsandglory.datastorage.SaveGame;
import com.hg.gunsandglory.datastorage.UserProfile;
import com.hg.gunsandglory.game.CustomDialog;
import com.hg.gunsandglory.game.GamblerDialog;
import com.hg.gunsandglory.game.GunsAndGloryAdMobListener;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.game.InGameGeneralMessageDialog;
import com.hg.gunsandglory.game.Playfield;
import com.hg.gunsandglory.game.Sound;
import com.hg.gunsandglory.gamelogic.EnemyDirector;
import com.hg.gunsandglory.gamelogic.WaveManager;
import com.hg.gunsandglory.graphics.BitmapManager;
import com.hg.gunsandglory.graphics.SheriffStarWidget;
import com.hg.gunsandglory.levelpacks.LevelPack;
import com.hg.gunsandglory.units.GameObjectUnit;
import com.hg.gunsandglory.util.NSDictionary;
import com.hg.gunsandglory.widget.FinalDialogStatImage;
import com.hg.gunsandglory.widget.GamblerCardView;
import com.hg.gunsandglory.widget.HirePriceImage;
import com.hg.gunsandglory.widget.ImageTextView;
import com.hg.gunsandglory.widget.PsxImageButton;

import java.util.Arrays;
import java.util.HashSet;

import jp.ixrono.gunsandglory.gp.R;

/**
 * The game screen.
 */
public class GameScreenActivity extends BaseActivity implements DialogInterface.OnDismissListener {

    /**
     * Managed dialog ids passed to showDialog, removeDialog and displayDialog; each selects one
     * branch in onCreateDialog, onPrepareDialog and the ok and cancel handlers, so a new id needs
     * a case in each place that should react to it.
     */
    public static final int DIALOG_ID_GENERAL_MESSAGE_WAVE = 0;
    public static final int DIALOG_ID_GENERAL_MESSAGE_SHERIFF = 1;
    public static final int DIALOG_ID_ASK_FOR_HIRE = 2;
    public static final int DIALOG_ID_NOT_ENOUGH_CASH = 3;
    public static final int DIALOG_ID_PAUSE_GAME = 4;
    public static final int DIALOG_ID_CLOSE_GAME_QUESTION = 5;
    public static final int DIALOG_ID_RESTART_GAME_QUESTION = 6;
    public static final int DIALOG_ID_ASK_FOR_UPGRADE_QUESTION = 7;
    public static final int DIALOG_ID_FINAL_STATS = 8;
    public static final int DIALOG_ID_NEW_HIGHSCORE = 9;
    public static final int DIALOG_ID_DYNAMITE_NOT_READY = 10;
    public static final int DIALOG_ID_DIFFICULTY = 11;
    public static final int DIALOG_ID_DIFFICULTY_LOCKED = 12;
    public static final int DIALOG_ID_AD_NO_CONNECTION = 13;
    public static final int DIALOG_ID_GAMBLER_NOT_READY = 14;
    public static final int DIALOG_ID_GAMBLER_READY = 15;
    public static final int DIALOG_ID_GAMBLER_RESULT = 16;
    public static final int DIALOG_ID_GAMBLER_NOT_ENOUGH_CASH = 17;
    public static final int DIALOG_ID_DIFFICULTY_LOCKED_BUY = 18;
    public static final int DIALOG_ID_SPECIAL_END_SCREEN = 19;
    
    /**
     * Set true by onPrepareDialog before its switch, then cleared again by the pause, wave
     * message, close and restart question, final stats, new highscore and no-connection cases, so
     * it stays true for the unit, gambler, dynamite, special end and difficulty-locked dialogs.
     */
    public static boolean mShowingUnitDialog;
    
    /**
     * Non-null only while the progress dialog started from the no-connection continue button
     * exists; both the quick close path and that dialog's dismiss listener set it back to null.
     */
    public static ProgressDialog mAdProgress;
    /**
     * Pixel size of the whole ad area including the framing extras; stays 0 when no banner is
     * built here and is reset to 0 by a remove_ads purchase, because onDismiss adds mAdHeight into
     * the unit info offset.
     */
    public static int mAdHeight = 0;
    public static int mAdWidth = 0;
    /**
     * True after OK on the final stats dialog and false after cancel; continueAd reads it to
     * choose between restarting the level, starting the next one, or returning to the map.
     */
    public static boolean okOnFinalStats;
    public static long mAdTimeout = 160000L;
    /**
     * Compared with 3 by the no-connection continue button: below 3 the dialog just closes, from 3
     * on the player waits on a progress dialog while the banner reloads; this class does not
     * change the count.
     */
    public static int mAdBlockCounter = 0;
    public static long mAdLastLoad = -1;
    public static boolean mIsFirstWave;
    /**
     * True only when the package name contains "free" and the remove_ads item is not owned;
     * onItemPurchased clears it, and the ad views and interstitial are built only while it is
     * true.
     */
    public static boolean mAdIncluded;
    
    /**
     * Guard shared by all dialog paths: displayDialog shows nothing while it is true, and touch
     * and key events are not queued to the game thread while it is true; the ok, cancel, dismiss,
     * fade and focus handlers set it back to false.
     */
    public static boolean displayDialog = false;
    /**
     * Set in onCreate and cleared in onDestroy; the pause resume animation and onFadeDialog call
     * back through it.
     */
    public static GameScreenActivity instance;
    
    /**
     * The ad views and interstitial stay null when mAdIncluded is false in onCreate, so code that
     * touches them has to check mAdIncluded or null first.
     */
    private AdView mAdView;
    private ImageView mAdBackground;
    private ImageView mAdXButton;
    private AdRequest mAdRequest;
    private InterstitialAd mInterstitialAd;
    /**
     * Makes onPause pause sounds once per resume; onResume arms it and onPause disarms it after
     * pausing.
     */
    private boolean mStopSoundOnPauseActivity;
    
    /**
     * Does nothing beyond the library's default behaviour; continueAd puts it back on the banner
     * after requestInterstitialAd has removed the banner's listener.
     */
    public static AdListener mAdListener = new AdListener() {
		@Override
		public void onAdClosed() {
			super.onAdClosed();
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);
		}

		@Override
		public void onAdLeftApplication() {
			super.onAdLeftApplication();
		}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
		}

		@Override
		public void onAdOpened() {
			super.onAdOpened();
		}
	}; 
    
    public static AdListener mInterstialAdListener = new AdListener() {
		@Override
		public void onAdClosed() {
			super.onAdClosed();
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);
		}

		@Override
		public void onAdLeftApplication() {
			super.onAdLeftApplication();
		}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
		}

		@Override
		public void onAdOpened() {
			super.onAdOpened();
		}
	}; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: static state is reset first, then the layout is inflated, and only
        // then can the ad views be added to the game_screen layout and the heads-up numbers be
        // found by id.
        super.onCreate(savedInstanceState);
        instance = this;
        mAdTimeout = 160000L;
        // mAdLastLoad starts at the creation time of this screen in milliseconds and the timeout
        // is reset on every onCreate, since both are static and outlive earlier instances.
        mAdLastLoad = System.currentTimeMillis();
        // The density from the application is copied into the game thread's static scaling factor
        // so drawing code there uses the same value as the ad sizing below.
        final float scalingFactor = GunsAndGloryApp.screenDensity;
        GunsAndGloryThread.mScalingFactor = scalingFactor;
        Log.i("hg.GameScreenActivity", "scalingFactor: "+scalingFactor);
        
        // Create the interstitial ad
        mAdIncluded = getPackageName().contains("free") && !GameActivity.getInstance().mOwnedItems.contains("remove_ads");
        // The interstitial unit id is taken from the "admob" feature dictionary first; only when
        // that gives null is the manifest meta-data entry read.
        if (mAdIncluded) {
        	String publisherID = null;
	        NSDictionary admobData = GunsAndGloryApp.getApplication().getFeature("admob");
        	if (admobData != null) {
        		publisherID = admobData.getStringValue("publisher.id");
        	}	        
	        if (publisherID == null) {
	        	publisherID = null;
	        	try {
	                // GET_META_DATA makes ApplicationInfo carry the application's meta-data
	                // bundle; any exception in this lookup is swallowed and the id stays null.
	                ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 
	                        PackageManager.GET_META_DATA);
	                Bundle b = ai.metaData;
	                publisherID = b.getString("ADMOB_INTERSTITIAL_PUBLISHER_ID");
	            } catch (Exception e) {
	            }
	        }
	    	// The interstitial is only created and given its unit id here; loading happens later
	    	// in requestInterstitialAd.
	    	mInterstitialAd = new InterstitialAd(this);
	    	mInterstitialAd.setAdUnitId(publisherID);
        }
        
        // The layout must be set before findViewById(R.id.game_screen) and the heads-up views are
        // looked up below.
        setContentView(R.layout.screen_ingame);
        if (mAdIncluded) {
	        // The banner uses its own manifest meta-data key and never consults the feature
	        // dictionary; a missing package name leaves the id null.
	        String publisherID = null;
	        try {
	            ApplicationInfo ai = getPackageManager().getApplicationInfo(
	                                    getPackageName(), PackageManager.GET_META_DATA);
	            Bundle b = ai.metaData;
	            publisherID = b.getString("ADMOB_PUBLISHER_ID");
	        } catch (PackageManager.NameNotFoundException e) {
	        }
	        AdSize adSize = AdSize.BANNER;
	        float physicalScalingFactor = 1.0f;
	        float logicalWidth = adSize.getWidth() * scalingFactor;
	        float physicalWidth = getWindowManager().getDefaultDisplay().getWidth();
	        
	        int additionalWidth = GameActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.ad_additional_width);
	        int additionalHeight = GameActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.ad_additional_height);
	
	        // Banner size in pixels is the ad size times the density plus the framing extras; for
	        // example with density 1.5, BANNER's 320 by 50 and extras of 10 and 6, mAdWidth is 480
	        // + 10 = 490 and mAdHeight is 75 + 6 = 81.
	        mAdWidth = Math.round(adSize.getWidth() * scalingFactor) + additionalWidth;
	        mAdHeight = Math.round(adSize.getHeight() * scalingFactor) + additionalHeight;
	        
	        
	        // Create an ad.
	        mAdView = new AdView(this);
	        mAdView.setAdSize(adSize);
	        mAdView.setAdUnitId(publisherID);
	        
	        // Subtracting the extras again gives the scaled banner itself; it shares the
	        // bottom-centre rules with the background, so the larger background frames it on all
	        // sides.
	        RelativeLayout.LayoutParams paramAdView = new RelativeLayout.LayoutParams(mAdWidth - additionalWidth, mAdHeight - additionalHeight);
	        paramAdView.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
	        paramAdView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
	        mAdView.setLayoutParams(paramAdView);
	        // The banner starts invisible while the framing background is shown at once.
	        mAdView.setVisibility(View.INVISIBLE);
	        
	        // This listener only forwards to the library defaults; requestInterstitialAd later
	        // removes it and continueAd replaces it with mAdListener.
	        mAdView.setAdListener(new AdListener() {
	        	@Override
	    		public void onAdClosed() {
	    			super.onAdClosed();
	    		}
	
	    		@Override
	    		public void onAdFailedToLoad(int errorCode) {
	    			super.onAdFailedToLoad(errorCode);
	    		}
	
	    		@Override
	    		public void onAdLeftApplication() {
	    			super.onAdLeftApplication();
	    		}
	
	    		@Override
	    		public void onAdLoaded() {
	    			super.onAdLoaded();
	    		}
	
	    		@Override
	    		public void onAdOpened() {
	    			super.onAdOpened();
	    		}});
	        // The same request object is reused by the progress dialog's onShow reload, and
	        // requestInterstitialAd replaces it with a new one.
	        mAdRequest = new AdRequest.Builder().build();
	        
	        new HashSet<String>(Arrays.asList(getResources().getString(R.string.T_KEYWORDS_ADMOB).split(" ")));
	        mAdView.setBackgroundColor(Color.TRANSPARENT);
	        
	        if (mAdBackground == null) {
	            mAdBackground = new ImageView(this);
	            // The id lets the X button be placed with RIGHT_OF and ALIGN_TOP relative to this
	            // background.
	            mAdBackground.setId(R.id.ad_background);
	            mAdBackground.setImageDrawable(getResources().getDrawable(R.drawable.gng_admob_box));
	            mAdBackground.setScaleType(ImageView.ScaleType.FIT_XY);
	            RelativeLayout.LayoutParams paramAdBackground = new RelativeLayout.LayoutParams(mAdWidth, mAdHeight);
	            paramAdBackground.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
	            paramAdBackground.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
	            mAdBackground.setLayoutParams(paramAdBackground);
	            mAdBackground.setVisibility(View.VISIBLE);
	        }
	
	        boolean enoughSpaceForX = true;
	        // logicalWidth is recomputed from the display width; for example 800 pixels at density
	        // 1.5 gives 1200, which has room for the X when mAdWidth plus five X widths, such as
	        // 490 + 5 × 40 = 690, is smaller.
	        logicalWidth = physicalWidth * scalingFactor;
	        float adXWidth = getResources().getDimensionPixelSize(R.dimen.ad_x_width);
	        float adXHeight = getResources().getDimensionPixelSize(R.dimen.ad_x_height);
	        if ((logicalWidth) < (mAdWidth + 5 * adXWidth)) {
	            enoughSpaceForX = false;
	        }
	        // The X button is made only when there is room, in-app billing is supported and it
	        // does not exist yet; tapping it starts the remove_ads purchase and records the
	        // purchase attempt as a tracking event.
	        if (mAdXButton == null && enoughSpaceForX && GameActivity.getInstance().isInAppBillingSupported()) {
	            mAdXButton = new ImageView(this);
	            mAdXButton.setId(R.id.ad_x_button);
	            mAdXButton.setImageDrawable(getResources().getDrawable(R.drawable.admob_box_button));
	            mAdXButton.setScaleType(ImageView.ScaleType.FIT_XY);
	            RelativeLayout.LayoutParams paramAdX = new RelativeLayout.LayoutParams(Math.round(adXWidth * physicalScalingFactor), Math.round(adXHeight * physicalScalingFactor));
	            paramAdX.addRule(RelativeLayout.RIGHT_OF, R.id.ad_background);
	            paramAdX.addRule(RelativeLayout.ALIGN_TOP, R.id.ad_background);
	            // The left margin separates the X from the right edge of the background it sits
	            // next to.
	            paramAdX.setMargins(getResources().getDimensionPixelSize(R.dimen.ad_x_offsetLeft), 0, 0, 0);
	            mAdXButton.setLayoutParams(paramAdX);
	            mAdXButton.setClickable(true);
	            mAdXButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View arg0) {
	                    GameActivity.getInstance().getBillingService().requestPurchase("remove_ads", null);
	                    GameActivity.getInstance().trackEvent("CAT_IAP", "ACTION_BUY", "x-button/remove_ads", 1);
	                }
	            });
	            mAdXButton.setVisibility(View.VISIBLE);
	        }
	        // Blocking descendant focus keeps the added ad views from taking focus away from the
	        // screen, so key events keep reaching this activity's key handlers.
	        RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.game_screen);
	        adLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	        if (mAdXButton != null) {
	            adLayout.addView(mAdXButton);
	        }
	        // The banner is added after its background, so RelativeLayout draws it above the
	        // frame.
	        adLayout.addView(mAdBackground);
	        adLayout.addView(mAdView);
	        
	        // The fail-over check runs before the banner load, and mAdAvailable is read right
	        // after it to choose the unit info offset.
	        GunsAndGloryAdMobListener.checkInFailOver();
	        mAdView.loadAd(mAdRequest);
	        if (GunsAndGloryAdMobListener.mAdAvailable) {
	            // With an ad available the unit info needs no extra offset; otherwise it is pushed
	            // by the full ad height, and the same choice is repeated after hiring and in
	            // onDismiss.
	            GunsAndGloryThread.mUnitInfoOffsetForAdMob = 0;
	        } else {
	            GunsAndGloryThread.mUnitInfoOffsetForAdMob = mAdHeight;
	        }
        
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The sheriff star is centred horizontally with a dimension offset from the middle of the
        // screen and sits at the top edge.
        GunsAndGloryThread.mSheriffStar = new SheriffStarWidget(getApplicationContext(),
        		(dm.widthPixels/2) + getResources().getDimensionPixelOffset(R.dimen.gs_sheriff_image_left_margin), 0);
        // setImageTextView dereferences the sheriff star created just above and the game thread in
        // Playfield.mThread, so it cannot run earlier.
        setImageTextView();
        
        View v = findViewById(R.id.gs_current_wave_text);
        // The wave and dollar numbers are made unclickable, so taps on them reach the game
        // instead.
        if (v != null) {
            v.setClickable(false);
        }
        v = findViewById(R.id.gs_dollars_text);
        if (v != null) {
            v.setClickable(false);
        }
        // Requests garbage collection and finalization twice around finalization once the screen
        // and its bitmaps are in place.
        System.gc();System.runFinalization();System.gc();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }

    @Override
    protected void onResume() {
        // Arms the sound pause for the next onPause and calls notify on the game thread object,
        // which wakes any thread waiting on its monitor.
        super.onResume();
        mStopSoundOnPauseActivity = true;
        if (Playfield.mThread != null) {
        	synchronized(Playfield.mThread) {
        		Playfield.mThread.notify();
        	}
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Sounds are paused only when onResume armed the flag, so a second onPause without a
		// resume does nothing here.
		if (mStopSoundOnPauseActivity) {
			Sound.pauseAllSounds();
			mStopSoundOnPauseActivity = false;
		}
	}

	@Override
    public void onDestroy() {
    	super.onDestroy();
        // Background drawables are released before the game thread is stopped and its bitmaps
        // recycled at the end of this method.
        removeBackgroundDrawable(findViewById(R.id.game_screen));
    	if (mInterstitialAd != null) {
    		mInterstitialAd.setAdListener(null);
    	}
    	try {
    		if (Playfield.mThread != null) {
    			synchronized(Playfield.mThread) {
        			// The save game is written while holding the thread's monitor, before the
        			// thread is told to stop, using the current state code.
        			SaveGame.writeSavegameData(Playfield.instance.getContext().getApplicationContext(), LevelPack.getStateCode());
    				// notify wakes the thread if it waits on its own monitor, so it can see
    				// running set to false and leave its loop.
    				Playfield.mThread.notify();
        			Playfield.mThread.setRunning(false);
        			Playfield.mThread.close();
        		}
    			// join runs after the synchronized block: holding the monitor while joining would
    			// keep a thread that needs to re-enter it from ever finishing. When finish already
    			// stopped the thread, join returns at once because the thread has ended.
    			Playfield.mThread.join();
    		}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	// After the thread has ended its data is cleared and every static reference to it, the
    	// playfield, this activity and the sheriff star is dropped, so code that checks these for
    	// null sees no running game.
    	if (Playfield.mThread != null)
    		Playfield.mThread.clear();
    	Playfield.mThread = null;
    	Playfield.instance = null;
    	instance = null;
    	
    	GunsAndGloryThread.mSheriffStar = null;
    	
    	// The banner gets its listener, background and animation removed so it no longer calls
    	// into or holds this screen.
    	if (mAdView != null) {
            mAdView.setAdListener(null);
            mAdView.setBackgroundDrawable(null);
            mAdView.clearAnimation();
        }
        // In-game bitmaps are recycled last, after the game thread that draws them has been
        // joined.
        BitmapManager.sharedInstance().recycleInGameImages();
    }
    
    @Override
    public void finish() {
		// Sounds stop and the pause dialog is removed before the thread is stopped; an
		// IllegalArgumentException from removeDialog is ignored so finishing goes on.
		Sound.pauseAllSounds();
    	try {
			removeDialog(DIALOG_ID_PAUSE_GAME);
		} catch (IllegalArgumentException e) {
			
		}
    	try {
    		// Same stop sequence as onDestroy but without writing the save game: notify under the
    		// lock, stop, close, then join outside the lock.
    		if (Playfield.mThread != null) {
    			synchronized(Playfield.mThread) {
    				Playfield.mThread.notify();
        			Playfield.mThread.setRunning(false);
        			Playfield.mThread.close();
        		}
    			Playfield.mThread.join();
    		}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	// super.finish runs only after the join, so the game thread has ended before the activity
    	// starts closing.
    	super.finish();
    }

    public void setImageTextView() {
        // Refreshes every heads-up number from the static game state: lives on the sheriff star
        // and the wave count with two-digit padding, cash without padding, the current wave shown
        // as wave + 1 so the first wave displays as 01, and the last wave number.
        GunsAndGloryThread.mSheriffStar.setBitmapSize(
                (int) getResources().getDimension(R.dimen.gs_sheriff_point_text_width),
                (int) getResources().getDimension(R.dimen.gs_sheriff_point_text_height));
        GunsAndGloryThread.mSheriffStar.setNumber(formatStringForImageTextView(GunsAndGloryThread.lives, true));

        ((ImageTextView) findViewById(R.id.gs_dollars_text)).setBitmapSize(
                (int) getResources().getDimension(R.dimen.gs_dollar_text_width),
                (int) getResources().getDimension(R.dimen.gs_dollar_text_height), true);
        ((ImageTextView) findViewById(R.id.gs_dollars_text)).setNumber(formatStringForImageTextView(GunsAndGloryThread.cash, false), 1);
        
        ((ImageTextView) findViewById(R.id.gs_current_wave_text)).setBitmapSize(
                (int) getResources().getDimension(R.dimen.gs_current_wave_text_width),
                (int) getResources().getDimension(R.dimen.gs_current_wave_text_height), true);
        ((ImageTextView) findViewById(R.id.gs_current_wave_text)).setNumber(formatStringForImageTextView(GunsAndGloryThread.wave + 1, true));
        
        ((ImageTextView) findViewById(R.id.gs_max_wave_text)).setBitmapSize(
                (int) getResources().getDimension(R.dimen.gs_max_wave_text_width),
                (int) getResources().getDimension(R.dimen.gs_max_wave_text_height), true);
        ((ImageTextView) findViewById(R.id.gs_max_wave_text)).setNumber(formatStringForImageTextView(GunsAndGloryThread.maxWave, true));
        
        // The countdown number is sized, filled and rotated into view only when the wave countdown
        // is above zero; at zero it keeps the visibility given by the layout.
        if (GunsAndGloryThread.wm.getWaveCountdown() > 0) {
        	((ImageTextView) findViewById(R.id.gs_wave_countdown_text)).setBitmapSize(
                    (int) getResources().getDimension(R.dimen.gs_wave_countdown_text_width),
                    (int) getResources().getDimension(R.dimen.gs_wave_countdown_text_height), true);
            ((ImageTextView) findViewById(R.id.gs_wave_countdown_text)).setNumber(formatStringForImageTextView(GunsAndGloryThread.wm.getWaveCountdown(), true));
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.signal_rotate_in_right);
            findViewById(R.id.gs_wave_countdown_text).setAnimation(anim);
            // The animation is initialized with the countdown view's own size as both object and
            // parent size before it starts.
            anim.initialize(
                    (int) getResources().getDimension(R.dimen.gs_wave_countdown_text_width),
                    (int) getResources().getDimension(R.dimen.gs_wave_countdown_text_height),
                    (int) getResources().getDimension(R.dimen.gs_wave_countdown_text_width),
                    (int) getResources().getDimension(R.dimen.gs_wave_countdown_text_height));
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.startNow();
            findViewById(R.id.gs_wave_countdown_text).setVisibility(View.VISIBLE);
        }
        // Needs Playfield.mThread to exist; the upgrade sign is hidden each time the heads-up
        // numbers are refreshed.
        Playfield.mThread.hideUpgradeSign(true);
    }

    /**
     * One shared buffer reused by every call to formatStringForImageTextView; it is emptied before
     * each use.
     */
    private static StringBuffer buffer = new StringBuffer(5);
    /**
     * Formats a number for the image digit displays: 7 gives "07" with doubleZero and "7" without,
     * 0 or any negative gives "00" or "0", and 12 or more is printed as is, so padding only ever
     * adds one leading zero.
     */
    public static String formatStringForImageTextView(int number, boolean doubleZero) {
        String s;
        if (number < 10) {
            // Negative numbers fall into this branch as well, so they show as zero rather than
            // with a minus sign.
            if (number <= 0) {
                if (doubleZero == true) {
                    s = "00";
                } else {
                    s = "0";
                }
            } else {
                buffer.delete(0, buffer.length());
                if (doubleZero == true) {
                    buffer.append("0");
                }
                buffer.append(number);
                s = buffer.toString();
            }
        } else {
            s = String.valueOf(number);
        }
        return s;
    }

    @Override
    public Dialog onCreateDialog(int dialogID) {
        CustomDialog d = null;
        switch (dialogID) {
        case DIALOG_ID_GAMBLER_NOT_ENOUGH_CASH:
        case DIALOG_ID_ASK_FOR_HIRE:
        case DIALOG_ID_NOT_ENOUGH_CASH:
            // The two strings match the names of onDialogOk and onDialogCancel in this class; keep
            // them in step if those methods are renamed.
            d = new InGameGeneralMessageDialog(this, R.style.Theme_GunsAndGloryDialog, dialogID, "onDialogOk", "onDialogCancel");
            d.setContentView(R.layout.dialog_hire);
            break;
        case DIALOG_ID_DYNAMITE_NOT_READY:
        case DIALOG_ID_GENERAL_MESSAGE_SHERIFF:
        case DIALOG_ID_GAMBLER_NOT_READY:
        case DIALOG_ID_GENERAL_MESSAGE_WAVE:
            d = new InGameGeneralMessageDialog(this, R.style.Theme_GunsAndGloryDialog, dialogID, "onDialogOk", "onDialogCancel");
            d.setContentView(R.layout.dialog_message);
            break;
        case DIALOG_ID_GAMBLER_READY:
        case DIALOG_ID_GAMBLER_RESULT:
            d = new GamblerDialog(this, R.style.Theme_GunsAndGloryDialog, dialogID, "onDialogOk", "onDialogCancel");
            d.setContentView(R.layout.dialog_gambler);
            break;
        case DIALOG_ID_SPECIAL_END_SCREEN:
            d = new InGameGeneralMessageDialog(this, R.style.Theme_GunsAndGloryDialog, dialogID, "onDialogOk", "onDialogCancel");
            d.setContentView(R.layout.dialog_message);
            break;
        case DIALOG_ID_ASK_FOR_UPGRADE_QUESTION:
            // No dialog is built, and null is returned, when no unit is selected or the selected
            // unit cannot be upgraded further.
            if (GunsAndGloryThread.selectedUnit != null) {
                if (GunsAndGloryThread.selectedUnit.isUpgradePossible(GunsAndGloryThread.maxUpgrades)) {
                    d = new InGameGeneralMessageDialog(this, R.style.Theme_GunsAndGloryDialog, dialogID, "onDialogOk", "onDialogCancel");
                    d.setContentView(R.layout.dialog_upgrade);
                }
            }
            break;
        case DIALOG_ID_FINAL_STATS:
            d = new InGameGeneralMessageDialog(this, R.style.Theme_GunsAndGloryDialog, dialogID, "onDialogOk", "onDialogCancel");
            d.setContentView(R.layout.dialog_final_stats);
            break;
        case DIALOG_ID_NEW_HIGHSCORE:
            d = new CustomDialog(this, R.style.Theme_GunsAndGloryDialog, dialogID, "onDialogOk", "onDialogCancel");
            d.setContentView(R.layout.dialog_new_highscore);
            break;
        case DIALOG_ID_DIFFICULTY_LOCKED_BUY:
        	d = new CustomDialog(this, R.style.Theme_GunsAndGloryDialog, dialogID, "onDialogOk", "onDialogCancel");
            d.setContentView(R.layout.dialog_inapp_question_large);
            // The cancel button of the large question layout is made visible here, so the buy
            // question offers both choices.
            PsxImageButton btnbuy = (PsxImageButton) d.findViewById(R.id.dialog_cancel);
            btnbuy.setVisibility(View.VISIBLE);
            break;
        case DIALOG_ID_DIFFICULTY_LOCKED:
        	d = new CustomDialog(this, R.style.Theme_GunsAndGloryDialog, dialogID, "onDialogOk", "onDialogCancel");
            d.setContentView(R.layout.dialog_message);
            break;
        case DIALOG_ID_DIFFICULTY:
        	// The difficulty dialog gets no ok or cancel callbacks; its three buttons call fadeOut
        	// with 0, 1 or 2, the same offsets onFadeDialog adds to DIFFICULTY_LEVEL_EASY.
        	d = new CustomDialog(this, R.style.Theme_GunsAndGloryDialog, dialogID, null, null);
            d.setContentView(R.layout.dialog_select_difficulty);
            View b = d.findViewById(R.id.dialog_btn_difficulty_easy);
    		if (b != null) {
	    		final CustomDialog dialog = d;
	    		b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.fadeOut(0);
					}
				});
    		}
    		b = d.findViewById(R.id.dialog_btn_difficulty_medium);
    		if (b != null) {
	    		final CustomDialog dialog = d;
	    		b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.fadeOut(1);
					}
				});
    		}
    		b = d.findViewById(R.id.dialog_btn_difficulty_hard);
    		if (b != null) {
    			final CustomDialog dialog = d;
    			b.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					// Hard is chosen only when the profile has unlocked it; otherwise the
    					// difficulty dialog stays open and a locked message is shown, offering a
    					// purchase when in-app billing is supported.
    					if (UserProfile.getCurrentProfile().isHardModeUnlocked()) {
    						dialog.fadeOut(2);
    					} else {
                            // The guard is cleared first because the difficulty dialog is still
                            // open and displayDialog would otherwise refuse to show the locked
                            // message.
                            displayDialog = false;
                            if (GameActivity.getInstance().isInAppBillingSupported()) {
                            	displayDialog(DIALOG_ID_DIFFICULTY_LOCKED_BUY);
                            } else {
                            	displayDialog(DIALOG_ID_DIFFICULTY_LOCKED);
                            }
    					}
    				}
    			});
    		}
    		// prevent back button from dismissing the dialog
            d.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    // Back and BUTTON_10 are consumed so the player must pick a difficulty; every
                    // other key goes on to the dialog's default handling.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_BUTTON_10 :
                        	return true;
                    }
                    return false;
                }
            });
        	break;
        case DIALOG_ID_PAUSE_GAME:
            // The pause dialog uses its own theme; its buttons are wired in onPrepareDialog rather
            // than through the ok and cancel callbacks.
            d = new CustomDialog(this, R.style.Theme_GunsAndGloryPauseDialog, dialogID, "onDialogOk", "onDialogCancel");
            d.setContentView(R.layout.dialog_pause);
            break;
        case DIALOG_ID_CLOSE_GAME_QUESTION:
        case DIALOG_ID_RESTART_GAME_QUESTION:
            d = new CustomDialog(this, R.style.Theme_GunsAndGloryDialog, dialogID, "onDialogOk", "onDialogCancel");
            d.setContentView(R.layout.dialog_question_large);
            break;
        case DIALOG_ID_AD_NO_CONNECTION:
        	d = new CustomDialog(this, R.style.Theme_GunsAndGloryDialog, dialogID, null, null);
            d.setContentView(R.layout.dialog_ad_no_conn);
        	break;
        default:
            // An unknown id yields no dialog and clears the guard, so later dialogs are not
            // blocked.
            d = null;
            displayDialog = false;
            break;
        }
        if (d != null) {
    	    // The default listeners are set only on a dialog that was really built.
    	    d.setDefaultListeners();
        }
        return d;
    }
    
    @Override
    public void onPrepareDialog(int dID, Dialog d) {
        // Runs before every showing, including reuse of a dialog kept from an earlier showDialog,
        // so all per-showing text, prices and listeners are set here.
        super.onPrepareDialog(dID, d);
        // The game thread's cursor is stopped before the dialog appears.
        GameActivity.ignoreFocusLost();
        if (Playfield.mThread != null) {
            Playfield.mThread.stopCursor();
        }
        // The dollar and digit font bitmaps supply the width and height used for all price
        // displays below.
        Bitmap imgDollar = BitmapManager.sharedInstance().getBitmap(R.drawable.hud_font_dollar);
        Bitmap imgNumbers = BitmapManager.sharedInstance().getBitmap(R.drawable.hud_font_numbers);

        mShowingUnitDialog = true;
        switch (dID) {
        case DIALOG_ID_GAMBLER_NOT_ENOUGH_CASH:
        {
            d.findViewById(R.id.dialog_ok).setVisibility(View.INVISIBLE);
            HirePriceImage price = (HirePriceImage) d.findViewById(R.id.ask_for_hire_dialog_hire_price_text_value);
            // Price width is the dollar glyph width plus one tenth of the number strip width times
            // three; for example a 20 pixel dollar and a 200 pixel strip give 20 + 20 × 3 = 80
            // pixels.
            price.setBitmapSize(imgDollar.getWidth() + (imgNumbers.getWidth() / 10) * 3, imgNumbers.getHeight());
            price.setNumber("$ " + GunsAndGloryThread.askedGambler.requiredCash);
            price.setframe(0);
            ((InGameGeneralMessageDialog) d).setUpDialog(R.string.T_SPECIAL_UNIT_CANNOT_USE_02, R.drawable.portrait_gambler, R.string.T_SPECIAL_UNIT_NAME_01);
            d.findViewById(R.id.dialog_cancel).setVisibility(View.VISIBLE);
            // Registering this activity as dismiss listener makes onDismiss reset the unit info
            // offset when this dialog closes.
            d.setOnDismissListener(this);
            break;
        }
        case DIALOG_ID_ASK_FOR_HIRE:
        {
            HirePriceImage price = (HirePriceImage) d.findViewById(R.id.ask_for_hire_dialog_hire_price_text_value);
            price.setBitmapSize(imgDollar.getWidth() + (imgNumbers.getWidth() / 10) * 3, imgNumbers.getHeight());
            price.setNumber("$ " + GunsAndGloryThread.askedForHireUnit.costs);
            price.setframe(0);
            ((InGameGeneralMessageDialog) d).setUpDialog(GunsAndGloryThread.askedForHireUnit.getHireStringResId(), GunsAndGloryThread.askedForHireUnit.getPortraitResId(), GunsAndGloryThread.askedForHireUnit.getUnitNameResId());
            d.setOnDismissListener(this);
            break;
        }
        case DIALOG_ID_GAMBLER_RESULT:
        {
            // A fixed result text is used when no gambler is set, so the dialog still has content.
            int result = R.string.T_SPECIAL_UNIT_RESULT_10;
            
            if (GunsAndGloryThread.askedGambler != null) {
            	result = GunsAndGloryThread.askedGambler.resultText;
            }
            ((InGameGeneralMessageDialog) d).setUpDialog(result, R.drawable.portrait_gambler, R.string.T_SPECIAL_UNIT_NAME_01);
            d.findViewById(R.id.ask_for_hire_dialog_hire_price_text).setVisibility(View.GONE);
            d.findViewById(R.id.ask_for_hire_dialog_hire_price_text_value).setVisibility(View.GONE);
            // Each of the five card views found in the layout is revealed; a missing card id is
            // skipped.
            int[] list = {R.id.dialog_card0, R.id.dialog_card1, R.id.dialog_card2, R.id.dialog_card3, R.id.dialog_card4};
            GamblerCardView cardview;
            for (int i=0; i < list.length; i++) {
            	cardview = (GamblerCardView) d.findViewById(list[i]);
            	if (cardview != null) {
            		cardview.reveal();
            	}
            }
        	break;
        }
        case DIALOG_ID_GAMBLER_READY:
        {
            TextView text = (TextView) d.findViewById(R.id.ask_for_hire_dialog_hire_price_text);
            text.setVisibility(View.VISIBLE);
            text.setText(R.string.T_IA_UNIT_HIRE_PRICE);
            HirePriceImage price = (HirePriceImage) d.findViewById(R.id.ask_for_hire_dialog_hire_price_text_value);
            price.setVisibility(View.VISIBLE);
            price.setBitmapSize(imgDollar.getWidth() + (imgNumbers.getWidth() / 10) * 3, imgNumbers.getHeight());
            price.setNumber("$ " + GunsAndGloryThread.askedGambler.requiredCash);
            price.setframe(0);
            ((GamblerDialog) d).setUpDialog(GunsAndGloryThread.askedGambler.getTextReadyResId(), R.drawable.portrait_gambler, R.string.T_SPECIAL_UNIT_NAME_01);
            d.findViewById(R.id.dialog_cancel).setVisibility(View.VISIBLE);
            d.setOnDismissListener(this);
            // The ready dialog is stored on the game thread; onDialogOk uses this reference to
            // tell a first OK, which plays the cards, from a later one, which closes the dialog.
            GunsAndGloryThread.gamblerDialog = (GamblerDialog) d;
        	break;
        }
        case DIALOG_ID_NOT_ENOUGH_CASH:
        {
            d.findViewById(R.id.dialog_ok).setVisibility(View.INVISIBLE);
            HirePriceImage price = (HirePriceImage) d.findViewById(R.id.ask_for_hire_dialog_hire_price_text_value);
            price.setBitmapSize(imgDollar.getWidth() + (imgNumbers.getWidth() / 10) * 3, imgNumbers.getHeight());
            price.setNumber("$ " + GunsAndGloryThread.askedForHireUnit.costs);
            // Frame 1 is used here and for an upgrade the player cannot pay; the affordable hire
            // and upgrade prices use frame 0.
            price.setframe(1);
            ((InGameGeneralMessageDialog) d).setUpDialog(GunsAndGloryThread.askedForHireUnit.getNotEnoughCashStringResId(), GunsAndGloryThread.askedForHireUnit.getPortraitResId(), GunsAndGloryThread.askedForHireUnit.getUnitNameResId());
            d.setOnDismissListener(this);
            break;
        }
        case DIALOG_ID_PAUSE_GAME:
        {
            // The pause dialog is not a unit dialog, so the flag set above is cleared again.
            mShowingUnitDialog = false;
            final Dialog dialog = d;
            // The sound button image shows the profile's current sound setting each time the
            // dialog is prepared.
            if (UserProfile.getCurrentProfile().isSoundEnabled()) {
            	d.findViewById(R.id.ps_sound_button).setBackgroundResource(R.drawable.gng_startmenu_2_menu_2_sound_on);
            } else {
            	d.findViewById(R.id.ps_sound_button).setBackgroundResource(R.drawable.gng_startmenu_2_menu_2_sound_off);
            }
            View.OnClickListener listenerResume = new View.OnClickListener() {
                @Override
                public void onClick(final View arg0) {
                	// Resume clears the dialog's animation, plays the click, and removes its own
                	// click listener so repeated taps cannot start the closing animation twice.
                	dialog.findViewById(R.id.dialog_root_view).clearAnimation();
                    Sound.playSound(R.raw.sound_wood_button);
                    arg0.setOnClickListener(null);
                    Animation trans = AnimationUtils.loadAnimation(dialog.getContext().getApplicationContext(), jp.telteza.R.anim.scale_up);
                	trans.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) { }
						
						@Override
						public void onAnimationRepeat(Animation animation) { }
						
						@Override
						public void onAnimationEnd(Animation animation) { 
							// The dialog is removed from the animation end through runOnUiThread,
							// and only then is the guard cleared so input reaches the game again.
							instance.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									GameScreenActivity.this.removeDialog(DIALOG_ID_PAUSE_GAME);
				                    displayDialog = false;
								}
							});
						}
					});
                	dialog.findViewById(R.id.dialog_root_view).setAnimation(trans);
                	trans.startNow();
                }
            };
            View.OnClickListener listenerRestart = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Sound.playSound(R.raw.sound_wood_button);
                    // The guard is cleared first so displayDialog will show the restart question
                    // while the pause dialog is still open; the close button below does the same.
                    displayDialog = false;
                    GameScreenActivity.this.displayDialog(DIALOG_ID_RESTART_GAME_QUESTION);
                }
            };
            View.OnClickListener listenerSound = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // After toggling, the background music restarts from the current loop when
                    // sound is on and switches to no loop when it is off, and the button image
                    // follows.
                    UserProfile.getCurrentProfile().switchSound();
                    Sound.playSound(R.raw.sound_wood_button);
                    if (UserProfile.getCurrentProfile().isSoundEnabled()) {
                        Sound.setBackgroundLoop(Sound.currentBackgroundLoop);
                        dialog.findViewById(R.id.ps_sound_button).setBackgroundResource(R.drawable.gng_startmenu_2_menu_2_sound_on);
                    } else {
                        dialog.findViewById(R.id.ps_sound_button).setBackgroundResource(R.drawable.gng_startmenu_2_menu_2_sound_off);
                        Sound.setBackgroundLoop(Sound.MUSIC_LOOP_ID_NOTHING);
                    }
                }
            };
            
            View.OnClickListener listenerClose = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Sound.playSound(R.raw.sound_wood_button);
                    displayDialog = false;
                    GameScreenActivity.this.displayDialog(DIALOG_ID_CLOSE_GAME_QUESTION);
                }
            };
            
            // All four pause buttons get fresh listeners on every showing, replacing the resume
            // listener that removed itself.
            d.findViewById(R.id.ps_continue_button).setOnClickListener(listenerResume);
            d.findViewById(R.id.ps_sound_button).setOnClickListener(listenerSound);
            d.findViewById(R.id.ps_close_button).setOnClickListener(listenerClose);
            d.findViewById(R.id.ps_restart_button).setOnClickListener(listenerRestart);
            break;
        }
        case DIALOG_ID_DYNAMITE_NOT_READY:
        {
            ((InGameGeneralMessageDialog) d).setUpDialog(R.string.T_TRAP_CANNOT_USE_01, R.drawable.oregon_dakota_portrait_dynamite, R.string.T_SPECIAL_UNIT_NAME_01);
            break;
        }
        case DIALOG_ID_GAMBLER_NOT_READY:
        {
            ((InGameGeneralMessageDialog) d).setUpDialog(R.string.T_SPECIAL_UNIT_CANNOT_USE_01, R.drawable.portrait_gambler, R.string.T_SPECIAL_UNIT_NAME_01);
            break;
        }
        case DIALOG_ID_SPECIAL_END_SCREEN:
        {
            ((InGameGeneralMessageDialog) d).setUpDialog(GunsAndGloryThread.specialEndText, GunsAndGloryThread.specialEndPortrait);
            break;
        }
        case DIALOG_ID_GENERAL_MESSAGE_WAVE:
        {
            // The wave message is not a unit dialog, so the flag set above is cleared again.
            mShowingUnitDialog = false;
            ((InGameGeneralMessageDialog) d).setUpDialog(GunsAndGloryThread.wm.getCurrentText(), GunsAndGloryThread.wm.getCurrentImage());
            break;
        }
        case DIALOG_ID_ASK_FOR_UPGRADE_QUESTION:
        {
            d.setOnDismissListener(this);
            // The unit copied when the upgrade button was pressed is used here, not the current
            // selection, which can change while the dialog is open.
            final GameObjectUnit unit = GunsAndGloryThread.selectedUnitForDialog;
            ((ImageTextView) d.findViewById(R.id.ask_for_upgrade_dialog_upgrade_price_text_value)).setBitmapSize(
                    imgDollar.getWidth() + (imgNumbers.getWidth() / 10) * 3, imgNumbers.getHeight());
            ((ImageTextView) d.findViewById(R.id.ask_for_upgrade_dialog_upgrade_price_text_value)).setNumber(
                    "$ " + unit.getPriceForUpgrade());
            ((InGameGeneralMessageDialog) d).setUpDialog(unit.getPortraitResId());
            // OK is shown only when cash covers the upgrade price; for example 150 cash against a
            // price of 200 hides OK and shows the price in frame 1.
            boolean upgradePossible = GunsAndGloryThread.cash >= unit.getPriceForUpgrade() ? true : false;
            if (upgradePossible) {
                ((HirePriceImage) d.findViewById(R.id.ask_for_upgrade_dialog_upgrade_price_text_value)).setframe(0);
                d.findViewById(R.id.dialog_ok).setVisibility(View.VISIBLE);
            } else {
                ((HirePriceImage) d.findViewById(R.id.ask_for_upgrade_dialog_upgrade_price_text_value)).setframe(1);
                d.findViewById(R.id.dialog_ok).setVisibility(View.INVISIBLE);
            }
            ((TextView) d.findViewById(R.id.ask_for_upgrade_dialog_heading)).setText(unit.getUnitNameResId());
            ((TextView) d.findViewById(R.id.ask_for_upgrade_dialog_text)).setText(unit.getUpgradeText(upgradePossible));
            // Improvements are collected as lines starting with "+ ", joined by newlines;
            // isFirstUpdate keeps a newline from coming before the first line.
            String improvementsString = "";
            boolean isFirstUpdate = true;
            
            // Row upgradeLevel holds the unit's current values and the next row the values after
            // upgrading, so the next row must exist in the design data.
            int[][] unitDesignData = unit.getGameDesignData();
            int[] currentValues = unitDesignData[GunsAndGloryThread.selectedUnitForDialog.upgradeLevel];
            int[] upgradeValues = unitDesignData[GunsAndGloryThread.selectedUnitForDialog.upgradeLevel + 1];
            
            // compare the design data columns of the current and the next upgrade level
			if (upgradeValues[0] > currentValues[0]) {
                if (!isFirstUpdate) {
                    improvementsString += "\n";
                }
                isFirstUpdate = false;
                improvementsString += "+ " + getResources().getString(R.string.T_UNIT_SPEED);
            }
			if (upgradeValues[3] > currentValues[3]) {
                if (!isFirstUpdate) {
                    improvementsString += "\n";
                }
                isFirstUpdate = false;
                improvementsString += "+ " + getResources().getString(R.string.T_UNIT_DAMAGE);
            }
			if (upgradeValues[4] > currentValues[4]) {
                if (!isFirstUpdate) {
                    improvementsString += "\n";
                }
                isFirstUpdate = false;
                improvementsString += "+ " + getResources().getString(R.string.T_UNIT_RANGE);
            }
			if (upgradeValues[6] > currentValues[6]) {
                if (!isFirstUpdate) {
                    improvementsString += "\n";
                }
                isFirstUpdate = false;
                improvementsString += "+ " + getResources().getString(R.string.T_UNIT_AREA_OF_EFFECT);
            }
			if (upgradeValues[7] > currentValues[7]) {
				if (!isFirstUpdate) {
					improvementsString += "\n";
				}
                isFirstUpdate = false;
                improvementsString += "+ " + getResources().getString(R.string.T_UNIT_FIRE_TIME);
			}
			if (upgradeValues[5] > currentValues[5]) {
				if (!isFirstUpdate) {
					improvementsString += "\n";
				}
                isFirstUpdate = false;
                improvementsString += "+ " + getResources().getString(R.string.T_UNIT_AREA_OF_EFFECT);
			}
			
			// For columns 8 and 10 a lower value counts as an improvement, so a drop from 30 to 25
			// in column 8 adds the reload time line.
			if (upgradeValues[8] < currentValues[8]) {
				if (!isFirstUpdate) {
					improvementsString += "\n";
				}
				isFirstUpdate = false;
				improvementsString += "+ " + getResources().getString(R.string.T_UNIT_RELOAD_TIME);
			}
			
			if (upgradeValues[10] < currentValues[10]) {
				if (!isFirstUpdate) {
					improvementsString += "\n";
				}
				isFirstUpdate = false;
				improvementsString += "+ " + getResources().getString(R.string.T_UNIT_SPECIAL_RELOAD);
			}
			
			// Poison is listed once when either column 14 or column 15 rises, and stun follows for
			// a rise in column 13.
			if (upgradeValues[14] > currentValues[14] ||
				upgradeValues[15] > currentValues[15]) {
				if (!isFirstUpdate) {
					improvementsString += "\n";
				}
				isFirstUpdate = false;
				improvementsString += "+ " + getResources().getString(R.string.T_UNIT_POISON);
			}
			
			if (upgradeValues[13] > currentValues[13]) {
				if (!isFirstUpdate) {
					improvementsString += "\n";
				}
				isFirstUpdate = false;
				improvementsString += "+ " + getResources().getString(R.string.T_UNIT_STUN);
			}
			
            ((TextView) d.findViewById(R.id.ask_for_upgrade_dialog_improvements_text)).setText(improvementsString);
            break;
        }
        case DIALOG_ID_CLOSE_GAME_QUESTION:
            mShowingUnitDialog = false;
            ((TextView) d.findViewById(R.id.question_dialog_text)).
                setText(R.string.T_MENU_CLOSE_QUESTION);
            break;
        case DIALOG_ID_DIFFICULTY_LOCKED_BUY:
            ((TextView) d.findViewById(R.id.question_dialog_text)).
                setText(R.string.T_IAP_UNLOCK_DIFFICULTY);
            break;
        case DIALOG_ID_DIFFICULTY_LOCKED:
            ((TextView) d.findViewById(R.id.dialog_general_message_text)).
                setText(R.string.T_DIFFICULTY_LOCKED);
            break;
        case DIALOG_ID_RESTART_GAME_QUESTION:
        	mShowingUnitDialog = false;
            ((TextView) d.findViewById(R.id.question_dialog_text)).
                setText(R.string.T_MENU_RESTART_QUESTION);
            break;
        // Final stats show one kill count per enemy group for the seven groups, plus each count
        // times column 2 of that group's enemy design row, found through the translation table
        // minus one; for example 4 kills with a column value of 25 give 100.
        case DIALOG_ID_FINAL_STATS:
            mShowingUnitDialog = false;
            // Lives left means the level was won: winning shows OK only and no try-again line,
            // losing shows the try-again text; both show the highscore line only when
            // checkOnOutputForHighscore(false) reports one.
            if (GunsAndGloryThread.lives > 0) {
                ((InGameGeneralMessageDialog) d).setUpDialog(R.drawable.portrait_pedro);
                ((TextView) d.findViewById(R.id.dialog_final_heading)).setText(R.string.T_STATS_WON);
                d.findViewById(R.id.dialog_final_stats_play_again_text).setVisibility(View.GONE);
                if (GunsAndGloryThread.checkOnOutputForHighscore(false)) {
                    d.findViewById(R.id.dialog_final_stats_highscore_text).setVisibility(View.VISIBLE);
                    ((TextView) d.findViewById(R.id.dialog_final_stats_highscore_text)).setText(R.string.T_NEW_HIGHSCORE);
                } else {
                    d.findViewById(R.id.dialog_final_stats_highscore_text).setVisibility(View.GONE);
                }
                d.findViewById(R.id.dialog_ok).setVisibility(View.VISIBLE);
                d.findViewById(R.id.dialog_cancel).setVisibility(View.INVISIBLE);
            } else {
                ((InGameGeneralMessageDialog) d).setUpDialog(R.drawable.portrait_sheriff);
                d.findViewById(R.id.dialog_final_stats_play_again_text).setVisibility(View.VISIBLE);
                ((TextView) d.findViewById(R.id.dialog_final_heading)).setText(R.string.T_STATS_LOST);
                ((TextView) d.findViewById(R.id.dialog_final_stats_play_again_text)).setText(R.string.T_STATS_TRY_AGAIN);
                if (GunsAndGloryThread.checkOnOutputForHighscore(false)) {
                    d.findViewById(R.id.dialog_final_stats_highscore_text).setVisibility(View.VISIBLE);
                    ((TextView) d.findViewById(R.id.dialog_final_stats_highscore_text)).setText(R.string.T_NEW_HIGHSCORE);
                } else {
                    d.findViewById(R.id.dialog_final_stats_highscore_text).setVisibility(View.GONE);
                }
            }
            ((FinalDialogStatImage) d.findViewById(R.id.dialog_final_stats_image)).setImages(
                    GunsAndGloryThread.ed.enemyKillList[0],
                    GunsAndGloryThread.ed.enemyKillList[1],
                    GunsAndGloryThread.ed.enemyKillList[2],
                    GunsAndGloryThread.ed.enemyKillList[3],
                    GunsAndGloryThread.ed.enemyKillList[4],
                    GunsAndGloryThread.ed.enemyKillList[5],
                    GunsAndGloryThread.ed.enemyKillList[6],
                    (GunsAndGloryThread.ed.enemyKillList[0] *
                            GameDesignData.enemyDesignData[WaveManager.translationTableGroupToUnit[0] - 1][2]),
                    (GunsAndGloryThread.ed.enemyKillList[1] *
                            GameDesignData.enemyDesignData[WaveManager.translationTableGroupToUnit[1] - 1][2]),
                    (GunsAndGloryThread.ed.enemyKillList[2] *
                            GameDesignData.enemyDesignData[WaveManager.translationTableGroupToUnit[2] - 1][2]),
                    (GunsAndGloryThread.ed.enemyKillList[3] *
                            GameDesignData.enemyDesignData[WaveManager.translationTableGroupToUnit[3] - 1][2]),
                    (GunsAndGloryThread.ed.enemyKillList[4] *
                            GameDesignData.enemyDesignData[WaveManager.translationTableGroupToUnit[4] - 1][2]),
                    (GunsAndGloryThread.ed.enemyKillList[5] *
                            GameDesignData.enemyDesignData[WaveManager.translationTableGroupToUnit[5] - 1][2]),
                    (GunsAndGloryThread.ed.enemyKillList[6] *
                            GameDesignData.enemyDesignData[WaveManager.translationTableGroupToUnit[6] - 1][2]));
            break;
        case DIALOG_ID_NEW_HIGHSCORE:
            // The name field is filled with the profile's default highscore name, which onDialogOk
            // later updates with what was typed.
            mShowingUnitDialog = false;
            ((EditText) d.findViewById(R.id.dialog_new_highscore_name_edit_text)).setText(
                UserProfile.getCurrentProfile().getDefaultHighscoreName());
            break;
        // The no-connection dialog fills its warning and message texts from another resource
        // package's strings.
        case DIALOG_ID_AD_NO_CONNECTION:
        	mShowingUnitDialog = false;
        	((TextView) d.findViewById(R.id.ad_dialog_warning)).setVisibility(View.VISIBLE);
        	((TextView) d.findViewById(R.id.ad_dialog_warning)).setText(com.hg.android.mg.R.string.T_AD_WARNING);
        	((TextView) d.findViewById(R.id.ad_dialog_message)).setVisibility(View.VISIBLE);
        	((TextView) d.findViewById(R.id.ad_dialog_message)).setText(com.hg.android.mg.R.string.T_AD_MESSAGE);
        	// Buying goes through in-app billing when supported; otherwise the configured buy link
        	// is opened in a viewer if the application has one.
        	View.OnClickListener listenerPurchase = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  mShowingUnitDialog = false;
                    Sound.playSound(R.raw.sound_wood_button);
                    if (GameActivity.getInstance().isInAppBillingSupported()) {
                        GameActivity.getInstance().getBillingService().requestPurchase("remove_ads", null);
                    } else {
	                    try {
	                        String url = GunsAndGloryApp.getApplication().getBuyConfig();
	                        if (url != null) {
	                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                            startActivity(myIntent);
	                        }
	                    } catch (ActivityNotFoundException e) {
	                        // When no activity can open the configured link, a fixed web page is
	                        // opened instead.
	                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.game-publisher.example"));
	                        startActivity(webIntent);
	                    }
                    }
                }
            };
            
        	View.OnClickListener listenerContinue = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                  mShowingUnitDialog = false;
                    Sound.playSound(R.raw.sound_wood_button);
                    // Below three blocked ads the dialog closes at once; otherwise a
                    // non-cancelable progress dialog is shown, it reloads the banner when it
                    // appears, and its dismissal removes the no-connection dialog and clears the
                    // guard.
                    if (mAdBlockCounter < 3) {
                        displayDialog = false;
                        GameScreenActivity.this.removeDialog(DIALOG_ID_AD_NO_CONNECTION);
                        mAdProgress = null;
                    } else {
                        mAdProgress = new ProgressDialog(GameScreenActivity.instance, 0);
                        mAdProgress.setMessage(GameScreenActivity.this.getResources().getString(R.string.T_MENU_PLEASE_WAIT));
                        mAdProgress.setCancelable(false);
						mAdProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
		                    displayDialog = false;
			                    GameScreenActivity.this.removeDialog(DIALOG_ID_AD_NO_CONNECTION);
			                    mAdProgress = null;
							}
						});
						mAdProgress.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface dialog) {
					              mAdView.loadAd(mAdRequest);
							}
						});
                      	// The progress dialog is tied to this activity instance before it is
                      	// shown.
                      	mAdProgress.setOwnerActivity(GameScreenActivity.instance);
                        mAdProgress.show();
                    }
                    
                }
            };
            // prevent back button from dismissing the dialog
            d.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_BUTTON_10 :
                        	return true;
                    }
                    return false;
                }
            });
        	
        	// The continue and buy buttons get fresh listeners on each showing; back and BUTTON_10
        	// are consumed above so only these buttons can close the dialog.
        	d.findViewById(R.id.ms_continue_button).setOnClickListener(listenerContinue);
        	d.findViewById(R.id.ms_buy_button).setOnClickListener(listenerPurchase);
        	break;
        default:
            break;
        }
        
        // Only CustomDialog instances run the fade-in, after all content above has been set.
        if (d instanceof CustomDialog) {
            ((CustomDialog) d).startFadeInAnimation();
        }
    }


    public void onDialogCancel(int dialogId, boolean backKey) {
        // The dialog is removed before the guard is cleared, so the next showDialog for this id
        // builds a fresh dialog through onCreateDialog.
        removeDialog(dialogId);
        displayDialog = false;
        switch(dialogId) {
        case DIALOG_ID_ASK_FOR_HIRE:
        case DIALOG_ID_NOT_ENOUGH_CASH:
            // Declining a hire drops the selected and asked-for units and sets the offset flags so
            // the unit info slides back out.
            GunsAndGloryThread.selectedUnit = null;
            GunsAndGloryThread.askedForHireUnit = null;
            GunsAndGloryThread.lastSelectedUnit = null;
            GunsAndGloryThread.mIncreaseShowUnitOffset = false;
            GunsAndGloryThread.mDecreaseShowUnitOffset = true;
            break;
        case DIALOG_ID_ASK_FOR_UPGRADE_QUESTION:
            // On a declined upgrade the upgrade sign gets hideUpgradeSign(false) unless it is
            // already hidden, and the selection is dropped as for a declined hire.
            if (! GunsAndGloryThread.mUpgradeSignHidden) {
                Playfield.mThread.hideUpgradeSign(false);
            }
            GunsAndGloryThread.selectedUnit = null;
            GunsAndGloryThread.selectedUnitForDialog = null;
            GunsAndGloryThread.mIncreaseShowUnitOffset = false;
            GunsAndGloryThread.mDecreaseShowUnitOffset = true;
            break;
        case DIALOG_ID_FINAL_STATS:
            // Cancel on final stats makes continueAd skip the restart and next-level choices.
            okOnFinalStats = false;
            break;
        case DIALOG_ID_GAMBLER_RESULT:
        	break;
        case DIALOG_ID_GAMBLER_READY:
        	// Dropping the stored dialog ends the gambler round that onDialogOk would otherwise
        	// play.
        	GunsAndGloryThread.gamblerDialog = null;
        	break;
        case DIALOG_ID_DIFFICULTY_LOCKED_BUY:
        	break;
        default:
            break;
        }
    }

    public void onDialogOk(View v, int dialogId) {
        // The guard is cleared at the start; most cases then remove their dialog so it is rebuilt
        // on its next showing.
        displayDialog = false;
        switch (dialogId) {
        case DIALOG_ID_NOT_ENOUGH_CASH:
        {
            GunsAndGloryThread.mIncreaseShowUnitOffset = false;
            GunsAndGloryThread.mDecreaseShowUnitOffset = true;
            removeDialog(dialogId);
            break;
        }
        case DIALOG_ID_GAMBLER_READY:
        {
        	// Without a stored gambler dialog the OK closes it; with one, the cards are played,
        	// the reference is cleared and the guard is set again because the dialog stays open
        	// for the result.
        	if (GunsAndGloryThread.gamblerDialog == null) {
        		removeDialog(dialogId);
        	} else {
        		if (GunsAndGloryThread.askedGambler != null) {
        			GunsAndGloryThread.askedGambler.playCards();
        		}
        		GunsAndGloryThread.gamblerDialog = null;
        		displayDialog = true;
        	}
        	break;
        }
        case DIALOG_ID_ASK_FOR_HIRE:
            // Before hiring, the unit info offset is chosen again from the current ad
            // availability, as in onCreate.
            if (mAdIncluded) {
                if (GunsAndGloryAdMobListener.mAdAvailable) {
                    GunsAndGloryThread.mUnitInfoOffsetForAdMob = 0;
                } else {
                    GunsAndGloryThread.mUnitInfoOffsetForAdMob = mAdHeight;
                }
            }
            // The hired unit becomes the selected unit and the pending hire request is cleared.
            GunsAndGloryThread.askedForHireUnit.hire();
            GunsAndGloryThread.selectedUnit = GunsAndGloryThread.askedForHireUnit;
            GunsAndGloryThread.askedForHireUnit = null;
            removeDialog(dialogId);
            break;
        case DIALOG_ID_SPECIAL_END_SCREEN:
        	// The final stats dialog is shown straight after the special end screen; the guard was
        	// already cleared above, and this dialog is then removed.
        	showDialog(DIALOG_ID_FINAL_STATS);
        	removeDialog(dialogId);
        	break;
        case DIALOG_ID_ASK_FOR_UPGRADE_QUESTION:
            // The dialog is removed first, then the unit is upgraded and its costs value, read
            // after upgradeUnit has run, is taken from cash and shown on the cash display.
            removeDialog(dialogId);
            GunsAndGloryThread.selectedUnitForDialog.upgradeUnit();
            GunsAndGloryThread.cash -= GunsAndGloryThread.selectedUnitForDialog.costs;
            Playfield.setCashHud(GunsAndGloryThread.cash);
            // When no further upgrade is possible the upgrade sign gets hideUpgradeSign(false),
            // unless it is already hidden.
            if (GunsAndGloryThread.selectedUnitForDialog.isUpgradePossible(GunsAndGloryThread.maxUpgrades)
                    == false) {
                if (! GunsAndGloryThread.mUpgradeSignHidden) {
                    Playfield.mThread.hideUpgradeSign(false);
                }
            }
            // The upgraded unit stays selected and the offset flags now slide the unit info in.
            GunsAndGloryThread.selectedUnit = GunsAndGloryThread.selectedUnitForDialog;
            GunsAndGloryThread.selectedUnitForDialog = null;
            GunsAndGloryThread.mIncreaseShowUnitOffset = true;
            GunsAndGloryThread.mDecreaseShowUnitOffset = false;
            break;
        case DIALOG_ID_DYNAMITE_NOT_READY:
        case DIALOG_ID_GAMBLER_NOT_READY:
        case DIALOG_ID_GENERAL_MESSAGE_WAVE:
        {
            removeDialog(dialogId);
            break;
        }
        case DIALOG_ID_CLOSE_GAME_QUESTION:
            // Closing the level drops the ad fail-over, records the level and wave of the quit as
            // a tracking event, shows an interstitial and switches to the main menu.
            removeDialog(dialogId);
            GunsAndGloryAdMobListener.mFailOver = null;
            GameActivity.getInstance().trackEvent("CAT_LEVEL", "ACTION_LEVEL_QUIT", 
                    "/level " + LevelPack.getLevel(false) + "/wave " + GunsAndGloryThread.wave, 1);
            GameActivity.getInstance().popupInterstitialAd();
            GameActivity.switchActivity(MainMenuScreenActivity.class);
            break;
        case DIALOG_ID_RESTART_GAME_QUESTION:
        	// The restart flag is set on the game thread, the ad fail-over is dropped, and both
        	// the question and the pause dialog under it are removed before the interstitial.
        	Playfield.mThread.mRestartLevel = true;
        	GunsAndGloryAdMobListener.mFailOver = null;
        	removeDialog(dialogId);
        	removeDialog(DIALOG_ID_PAUSE_GAME);
            GameActivity.getInstance().popupInterstitialAd();
        	break;
        case DIALOG_ID_FINAL_STATS:
            okOnFinalStats = true;
            // A lost level shows the highscore entry when checkOnOutputForHighscore(true) reports
            // one, otherwise the level restarts at once.
            if (GunsAndGloryThread.lives <= 0) {
                if (GunsAndGloryThread.checkOnOutputForHighscore(true)) {
                    displayDialog(DIALOG_ID_NEW_HIGHSCORE);
                } else {
                    Playfield.mThread.mRestartLevel = true;
                }
            } else {
                if (GunsAndGloryThread.checkOnOutputForHighscore(true)) {
                  // A won level with a new highscore shows the entry dialog directly through
                  // showDialog, bypassing the guard in displayDialog.
                  showDialog(DIALOG_ID_NEW_HIGHSCORE);
                } else {
                    // The next level starts while the level number is below (state code + 1) ×
                    // LEVELS_PER_STATE; with 1-based levels, 5 levels per state and state code 0,
                    // levels 1 to 4 advance and level 5 returns to the map.
                    if (LevelPack.getLevel(false) <
                            ((LevelPack.getStateCode() * UserProfile.LEVELS_PER_STATE) + UserProfile.LEVELS_PER_STATE)) {
                        Playfield.mThread.mStartNextLevel = true;
                    } else {
                        // Leaving for the map stops the game thread under its monitor and joins it
                        // outside the monitor before switching activities.
                        synchronized (Playfield.mThread) {
                            Playfield.mThread.close();
                            Playfield.mThread.setRunning(false);
                            Playfield.mThread.notify(); 
                        }
                        try {
                            Playfield.mThread.join();
                        } catch (InterruptedException e) {}
                        GameActivity.switchActivity(MapSelectionActivity.class);
                    }
                }
            }
            removeDialog(dialogId);
            break;
        case DIALOG_ID_NEW_HIGHSCORE:
            GunsAndGloryApp app = GunsAndGloryApp.getApplication();
            // The stored score is cash made plus cash in hand, passed through the level pack's
            // score difficulty modifier.
            app.setHighscore(LevelPack.getLevel(false),
                    Playfield.mThread.getLevelPack().getDifficultyModValue(LevelPack.DIFFICULTY_MODIFIER_SCORE, 
                            GunsAndGloryThread.cashMade + GunsAndGloryThread.cash));
            // The name is read from the root view of the pressed button, trimmed, kept as the
            // profile's default and stored for this level before the highscores are written.
            String name = ((EditText) v.getRootView().
                    findViewById(R.id.dialog_new_highscore_name_edit_text)).
                        getText().toString().trim();
            UserProfile.getCurrentProfile().setDefaultHighscoreName(name);
            app.setHighscoreNames(LevelPack.getLevel(false), name);
            SaveGame.writeHighscore();
            removeDialog(dialogId);
            // requestInterstitialAd either loads an interstitial or, without ads, calls
            // continueAd, which uses okOnFinalStats to restart, advance or return to the map.
            requestInterstitialAd();
            break;
        case DIALOG_ID_AD_NO_CONNECTION:
        case DIALOG_ID_DIFFICULTY_LOCKED:
            removeDialog(dialogId);
        	break;
        case DIALOG_ID_DIFFICULTY_LOCKED_BUY:
        	// Buying from the locked-difficulty question requests the unlock_all item with the
        	// "fromdifficulty" extra before the dialog is removed.
        	GameActivity.getInstance().getBillingService().requestPurchase("unlock_all", "fromdifficulty");
        	removeDialog(dialogId);
        	break;
        default:
            removeDialog(dialogId);
            break;
        }
    }

    // resets the unit info offset when a unit dialog is dismissed
	@Override
	public void onDismiss(DialogInterface dialog) {
        displayDialog = false;
        // The unit info offset animation is reset to 1.0 and the ad offset is chosen again from ad
        // availability.
        GunsAndGloryThread.mShowUnitOffsetAnimator = 1.0f;
        if (mAdIncluded) {
            if (GunsAndGloryAdMobListener.mAdAvailable) {
                GunsAndGloryThread.mUnitInfoOffsetForAdMob = 0;
            } else {
                GunsAndGloryThread.mUnitInfoOffsetForAdMob = mAdHeight;
            }
        }
        // The unit info sits one tile plus whatever ad height is not already covered; for example
        // with 48 pixel tiles and an 81 pixel ad area this gives 48 + 81 = 129 when an ad is
        // available and 48 when it is not.
        GunsAndGloryThread.showUnitOffsetY = GunsAndGloryThread.realTilesize +
            mAdHeight - GunsAndGloryThread.mUnitInfoOffsetForAdMob;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	// Events are dropped while a dialog is up; touches always count as handled, even without a
    	// game thread.
    	if (Playfield.mThread != null) {
            if (!displayDialog) {
                Playfield.mThread.queueMotionEvent(event);
            }
            // Sleeping 16 milliseconds after each move event holds move handling on this thread to
            // about 60 per second.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                try {
                    Thread.sleep(16);
                } catch (Exception e) {
                }
            }
        } 
		return true;
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
        switch (keyCode) {
            // Back, BUTTON_10 and START are consumed on key down only; the pause dialog opens on
            // key up.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_10 : 
            case KeyEvent.KEYCODE_BUTTON_START :
           		b = true;
              break;
            case KeyEvent.KEYCODE_MENU:
            // Menu and volume keys are left unhandled so the system can act on them.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
           	b = false;
           	break;
        	default:
                // Without a game thread other keys go to the default handling; with one they are
                // queued to it unless a dialog is open, and consumed either way.
                if (Playfield.mThread == null) {
                	b = super.onKeyDown(keyCode, event);
                } else {
                    if (!displayDialog) {
                        Playfield.mThread.queueKeyEvent(event);
                    }
                	b = true;
                }
               	break;
        }
		return b;
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus clears the guard, so input is not left blocked after a dialog closes by
        // a path that skipped the ok, cancel and dismiss handlers.
        if (hasFocus) {
            displayDialog = false;
        }
    }


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean b;
		// On devices with a BUTTON_1 key, a d-pad centre release is consumed and not passed to the
		// game.
		if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_1) && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			b = true;
		} else {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_START :
            case KeyEvent.KEYCODE_BUTTON_10 :
            	// The pause dialog opens on release of back, START or BUTTON_10 unless another
            	// dialog is already up; the key counts as handled in both cases.
            	if (!displayDialog) {
                    displayDialog(DIALOG_ID_PAUSE_GAME);
                }
                b = true;
                break;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            	b = false;
               	break;
        	default:
                if (Playfield.mThread == null) {
                	b = super.onKeyUp(keyCode, event);
                } else {
                    if (!displayDialog) {
                        Playfield.mThread.queueKeyEvent(event);
                    }
                	b = true;
                }
               	break;
        }
		}
		return b;
	}
	
    public void onPauseButtonClick(View v){
        // The pause button does nothing while another dialog is shown.
        if (!displayDialog) {
            displayDialog(DIALOG_ID_PAUSE_GAME);
        }
    }
    
    public void onCountDownButtonClick(View v) {
        GunsAndGloryThread.wm.accelerateDelay();
    }
    
    public void onUpgradeButtonClick(View v) {
        if (!displayDialog) {
            if (GunsAndGloryThread.selectedUnit != null) {
                // The selection is copied so the upgrade dialog keeps working on this unit even if
                // the selection changes while it is open.
                GunsAndGloryThread.selectedUnitForDialog = GunsAndGloryThread.selectedUnit;
                displayDialog(DIALOG_ID_ASK_FOR_UPGRADE_QUESTION);
            }
        }
    }
    
    public void onCashClick(View v) {
        
    }
    
    public void onWaveClick(View v) {
        
    }

    public void requestInterstitialAd() {
    	// With ads, a fresh request is built and the interstitial is loaded; without ads the
    	// post-level flow goes on at once through continueAd.
    	if (mAdIncluded) {
	        mAdRequest = new AdRequest.Builder().build();
	        new HashSet<String>(Arrays.asList(getResources().getString(R.string.T_KEYWORDS_ADMOB).split(" ")));
	        
	        // The banner's listener is removed while the interstitial loads; continueAd restores
	        // mAdListener on it.
	        mAdView.setAdListener(null);
	        mInterstitialAd.setAdListener(new AdListener() {
	        	@Override
	    		public void onAdClosed() {
	    			super.onAdClosed();
	    		}
	
	    		@Override
	    		public void onAdFailedToLoad(int errorCode) {
	    			super.onAdFailedToLoad(errorCode);
	    		}
	
	    		@Override
	    		public void onAdLeftApplication() {
	    			super.onAdLeftApplication();
	    		}
	
	    		@Override
	    		public void onAdLoaded() {
	    			super.onAdLoaded();
	    		}
	
	    		@Override
	    		public void onAdOpened() {
	    			super.onAdOpened();
	    		}
	        }); 
	        mInterstitialAd.loadAd(mAdRequest);
    	} else {
    		continueAd();
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any returned result with data resumes the post-level flow through continueAd before
        // default handling.
        if (data != null) {
        	continueAd();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void continueAd() {
    	// The banner listener is restored first, since requestInterstitialAd had removed it.
    	if (mAdView != null) {
    		mAdView.setAdListener(mAdListener);
    	}
    	// After OK on final stats, a loss restarts the level and a win below the last level of the
    	// state starts the next one, each by setting a flag on the game thread; every other case
    	// stops the thread and switches to the map.
    	if (okOnFinalStats) {
            if (GunsAndGloryThread.lives <= 0) {
            	Playfield.mThread.mRestartLevel = true;
            	return;
            }
            if (LevelPack.getLevel(false) < ((LevelPack.getStateCode() * UserProfile.LEVELS_PER_STATE) + UserProfile.LEVELS_PER_STATE)) {
                Playfield.mThread.mStartNextLevel = true;
                return;
            }
        }
        // Same stop order as elsewhere: close, stop and notify under the thread's monitor, then
        // join outside it before the activity switch.
        synchronized (Playfield.mThread) {
            Playfield.mThread.close();
            Playfield.mThread.setRunning(false);
            Playfield.mThread.notify(); 
        }
        try {
            Playfield.mThread.join();
        } catch (InterruptedException e) {}
        GameActivity.switchActivity(MapSelectionActivity.class);
    }
    
    public void displayDialog(final int id) {
        // The check can run on any thread, while the flag is set and the dialog shown inside a
        // runnable on the UI thread, so the game thread can call this directly.
        if (!displayDialog) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayDialog = true;
                    GameScreenActivity.this.showDialog(id);
                }});
        }
    }
    
	public void onFadeDialog(int dialogID, int clickID) {
        // Reached for the difficulty dialog's button choice; the guard is cleared so the wave
        // message can be shown at the end.
        displayDialog = false;
        switch (dialogID) {
        case DIALOG_ID_DIFFICULTY:
        	removeDialog(DIALOG_ID_DIFFICULTY);
            LevelPack pack = Playfield.mThread.getLevelPack();
       		// The clicked index is added to the easy level, so 0, 1 and 2 give easy and the next
       		// two levels.
       		pack.setDifficultyLevel(LevelPack.DIFFICULTY_LEVEL_EASY + clickID);
            EnemyDirector ed = GunsAndGloryThread.ed;
            int area = LevelPack.getLevel(false);
            // The enemy hit point multiplier comes from the level's row of the game design data,
            // with area 1 using row 0, in the column the level pack picks for the chosen
            // difficulty.
            ed.setEnemyHPMultiplier(GameDesignData.gameDesignData[area - 1][pack.getDifficultyIndex(LevelPack.DIFFICULTY_MODIFIER_ENEMY_HP)]);
            // The level is released from waiting for a difficulty, then the first wave message is
            // shown through the guard.
            GunsAndGloryThread.mWaitStartLevel = false;
            instance.displayDialog(DIALOG_ID_GENERAL_MESSAGE_WAVE);
			break;
		default:
			break;
		}
	}

    @Override
    public void onItemPurchased(String itemId, int quantity) {
        // Buying remove_ads turns ads off for this screen: heights and unit info offsets go to
        // zero, every ad view, frame and fail-over view is hidden, and any no-connection dialog is
        // removed.
        if ("remove_ads".equals(itemId)) {
            mAdIncluded = false;

            mAdHeight = 0;
            GunsAndGloryThread.mUnitInfoOffsetForAdMob = 0;
            GunsAndGloryThread.showUnitOffsetY = 0;
            // mAdBackground is used without a null check in both branches, so they rely on
            // onCreate having built it.
            if (GunsAndGloryAdMobListener.mFailOver != null) {
                mAdBackground.setVisibility(View.GONE);
                if (mAdXButton != null) {
                    mAdXButton.setVisibility(View.GONE);
                }
                GunsAndGloryAdMobListener.mFailOver.setVisibility(View.GONE);
            }
            if (mAdView != null) {
                mAdBackground.setVisibility(View.GONE);
                if (mAdXButton != null) {
                    mAdXButton.setVisibility(View.GONE);
                }
                mAdView.setVisibility(View.GONE);
                mAdView.setAdListener(null);
            }
            removeDialog(DIALOG_ID_AD_NO_CONNECTION);
        }
        // The purchase is passed on to the base activity for every item, including remove_ads.
        super.onItemPurchased(itemId, quantity);
    }
}
