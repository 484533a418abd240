/*
 * Hosts one child activity at a time inside an activity group, starting with the splash screen and
 * swapping children through the static switchActivity, which the rest of the game reaches via the
 * static instance. Volume and menu keys stay with the group, other keys go to the current child,
 * and touches are queued to the playfield thread. Music resumes only once the activity is both
 * resumed and focused. When the configuration enables in-app purchase, billing is set up after
 * onCreate: the database is created on a timer thread, then the observer and service are built on
 * the UI thread, and owned items are loaded in the background and merged back through the handler.
 * The options menu toggles sound, vibration and keep-screen-on in the current user profile.
 */
package com.hg.gunsandglory;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.hg.android.dlc.BillingService;
import com.hg.android.dlc.Consts;
import com.hg.android.dlc.PurchaseDatabase;
import com.hg.android.dlc.PurchaseObserver;
import com.hg.android.dlc.ResponseHandler;
import com.hg.gunsandglory.datastorage.UserProfile;
import com.hg.gunsandglory.game.Playfield;
import com.hg.gunsandglory.game.Sound;
import com.hg.gunsandglory.levelpacks.LevelPack;
import com.hg.gunsandglory.units.GameObjectUnit;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.ixrono.analytics.AnalyticsApplication;
import jp.ixrono.gunsandglory.gp.R;
import jp.ixrono.utils.ads.AdManager;

/**
 * This is the base activity; a switchable activity group will be inserted over this.
 */
public class GameActivity extends ActivityGroup {
	private static final String TAG = "GnG";
	
	public static final int GOOGLE_ANALYTICS_ON=1;
	public static final int GOOGLE_ANALYTICS_OFF=0;
	/**
	 * Static, so the value decided in the first onCreate of the process is kept by any later
	 * instance.
	 */
	public static final int GOOGLE_ANALYTICS_UNDEFINED=-1;
	/**Indicates whether or not Google Analytics should be used. Determined by an entry in Configuration**/
	public static int useGoogleAnalytics = GOOGLE_ANALYTICS_UNDEFINED;
	
	/**
	 * Assigned in onCreate before the first child starts; every static helper dereferences it, so
	 * they may only be called after that point.
	 */
	private static GameActivity instance;
	/**
	 * Counter that gives each started child a new string ID, e.g. the splash screen gets "0" and
	 * the first switched-to activity "1", so the manager never reuses an ID.
	 */
	private static int activityID = 0;
	/**
	 * Root view of the current child, set only by switchActivity; it is null while the splash
	 * screen started by onCreate is showing, so setWakeLock does nothing then.
	 */
	private View contentView;
	
	/**
	 * Set while the window lacks focus; with resumeWaitForResume it gates music resumption in
	 * resumeApplication.
	 */
	private boolean resumeWaitForFocus;
	/**
	 * Set in onPause and cleared in onResume.
	 */
	private boolean resumeWaitForResume;
	/**
	 * One-shot flag set by the static ignoreFocusLost(); it lets the next focus loss pass without
	 * pausing sounds.
	 */
	private boolean ignoreFocusLost;
	private Locale mLocale;
	
	// 商品の識別子を保持するハッシュ
	public Set<String> 			mOwnedItems = new HashSet<String>();
	/**
	 * Set to true only by the observer when billing reports supported; it is never set back to
	 * false in this class.
	 */
	private boolean				isInAppBillingSupported = false;
	
	// Configurationのfeaturesで機能をONにしてある場合のみ true
	private boolean				isInAppBillingAvailable = false;
	/**
	 * Created on the timer thread in onIabCreateDatabase; stays null if billing is off or creation
	 * throws.
	 */
	private PurchaseDatabase 	mPurchaseDatabase;
	private PurchaseObserver 	mPurchaseObserver;
	/**
	 * Created on the UI thread in onIabCreatePastDatabase, so runnables posted to it run there.
	 */
	private Handler 			mHandler;
	private BillingService 		mBillingService;	

	/**
	 * Package-prefixed name of the last tracked page, used to drop repeated reports of the same
	 * page.
	 */
	private String mLastPageName = null;

	/**
	 * Static and not assigned in this class; both ad methods check it for null first.
	 */
	public static AdManager mAdManager;

	public BillingService
	getBillingService()
	{
		return mBillingService;
	}


	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Must run before the getFeature lookups below, which read the configuration it loads.
		com.hg.android.Configuration.init(this);

		
		// Initialize sound
        Sound.init();

        // register all level packs
        LevelPack.registerLevelPacks();
		
        // register all unit types in database
        GameObjectUnit.registerUnitTypes();

        // The profile is set before billing starts, since the billing callbacks read it through
        // getCurrentProfile.
        UserProfile.setCurrentProfile(new UserProfile(this, "defaultProfile"));
        
		// control sound with slider
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set before the splash child is started so that child can already reach this activity
		// through getInstance.
		instance = this;
		
		// remember language
		mLocale = Locale.getDefault();
		//DLC
		isInAppBillingAvailable = com.hg.android.Configuration.getFeature("inapp.purchase") != null;
		// The billing feature is on only when the configuration has an "inapp.purchase" entry.
		if( isInAppBillingAvailable )
		{
			// onCreateの完了を待ってDatabaseを作成する
			Timer 		timer = new Timer();	
			// The task runs on the timer's own thread 50 ms later, letting onCreate finish before
			// the purchase database is opened.
			TimerTask 	task = new TimerTask() 
			{
				public void run() 
				{
					onIabCreateDatabase();
				}
			};
			timer.schedule(task, 50);
		}

        // start first activity
		Window w = getLocalActivityManager().startActivity(
				"" + activityID++, new Intent(this, SplashScreenActivity.class));
		// Shows the splash child directly; contentView is left unset here.
		setContentView(w.getDecorView());
		
		// Checked only while still undefined, so the configuration lookup happens once per
		// process.
		if (useGoogleAnalytics==GOOGLE_ANALYTICS_UNDEFINED) {
			String useGoogleAnayticsFeature = com.hg.android.Configuration.getFeature( "google.analytics" );
			if (useGoogleAnayticsFeature!=null) {
				useGoogleAnalytics = GOOGLE_ANALYTICS_ON;
			}
			else {
				useGoogleAnalytics = GOOGLE_ANALYTICS_OFF;
			}
		}
		
		// Start using analytics
		if (useGoogleAnalytics==GOOGLE_ANALYTICS_ON){
			StringBuffer sbMemInfo = new StringBuffer();
			sbMemInfo.append(Runtime.getRuntime().maxMemory()/1024/1024);
			sbMemInfo.append("MB");
		}
		
		
		// Analytics初期化
		AnalyticsApplication.Initialize("UA-XXXXXXXX-X");
		// Reported on creation and again in each onResume.
		AnalyticsApplication.reportActivityStart(this);
		
	}
	
	public void popupInterstitialAd(){
		if (mAdManager!=null){
			mAdManager.popupInterstitialAd();
		}
	}
	
	/**
	 * 終了ダイアログ表示中に広告を表示する
	 */
	public void showExitAd() {
		if (mAdManager!=null){
			mAdManager.showExitAd();
		}
	}
	
	/**
	 * Runs on the timer thread and hands off to the UI thread once the database exists; any
	 * exception is swallowed, in which case the remaining billing setup never runs and
	 * getBillingService keeps returning null.
	 */
	void
	onIabCreateDatabase()
	{
		try{
			mPurchaseDatabase = new PurchaseDatabase(getApplicationContext());
			runOnUiThread(new Runnable() {public void run() {onIabCreatePastDatabase();}});
		}catch( Exception ex ){	
		}
	}

	/**
	 * The observer is registered before checkBillingSupported so a response from the service can
	 * reach it; a false return is passed on directly, and onBillingSupported ignores false.
	 */
	void
	onIabCreatePastDatabase()
	{	
	    mHandler = new Handler();
	    mPurchaseObserver = new GunsAndGloryPurchaseObserver(mHandler);
	    mBillingService = new BillingService();
	    mBillingService.setContext(this);

	    // Check if billing is supported.
	    ResponseHandler.register(mPurchaseObserver);
	    if( !mBillingService.checkBillingSupported() )
	    {
	        mPurchaseObserver.onBillingSupported(false);
	    }

		// Owned items load on a background thread, so the checkIabPurchase call just below runs
		// before they arrive; it runs again once the handler merges them.
		initializeOwnedItems();
		// 最後にIAPをプロファイルに反映させる
		UserProfile.getCurrentProfile().checkIabPurchase();
	}

	/**
	 * Music restarts only when both wait flags are clear, e.g. onResume clears
	 * resumeWaitForResume, but if focus has not returned yet the restart waits for
	 * onWindowFocusChanged(true).
	 */
	private void resumeApplication() {
		if (!resumeWaitForResume && !resumeWaitForFocus) {
			Sound.resumeMusic();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumeWaitForResume = false;
		resumeApplication();
		
		
		if (useGoogleAnalytics==GOOGLE_ANALYTICS_ON){
		}
		// check whether the current locale has changed
		Locale currentLocale = Locale.getDefault();
		// Only the language part is compared, so a change of country alone does not notify the
		// child; mLocale is not updated in this method.
		if ( ! currentLocale.getLanguage().equals(mLocale.getLanguage())) {
		    // The current child is cast to BaseActivity, so children hosted here are expected to
		    // extend it.
		    BaseActivity currentActivity = (BaseActivity) getCurrentActivity();
            if (currentActivity != null) {
                currentActivity.onLocaleChanged();
            }
        }
		
		AnalyticsApplication.reportActivityStart(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Sound.pauseAllSounds();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Sound.pauseAllSounds();
		// Keeps a focus gain that arrives before onResume from restarting the music early.
		resumeWaitForResume = true;
		
		UserProfile profile = UserProfile.getCurrentProfile();
		if (profile != null) {
			// The profile is saved on every pause, not only on destroy.
			profile.save(this);
		}
		if (useGoogleAnalytics==GOOGLE_ANALYTICS_ON){
			String key = getPackageName() + "/application_in_background";
		}
		
		AnalyticsApplication.reportActivityStop(this);
		
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// save data
	    UserProfile profile = UserProfile.getCurrentProfile();
	    if(profile != null) {
	    	profile.save(this);
	    }
		
	    // Billing objects were only created when the feature is on, so teardown is guarded by the
	    // same flag.
	    if(isInAppBillingAvailable)
	    {
		    // Unbind from the Android Market service.
		    ResponseHandler.unregister(mPurchaseObserver);
		    mPurchaseDatabase.close();
		    mBillingService.unbind();
	    }

	    if (useGoogleAnalytics==GOOGLE_ANALYTICS_ON){
	    }
		AnalyticsApplication.reportActivityStop(this);
		
		// terminate the process
		System.exit(0);
	}
	

		// Track page view, only when the page has changed
		public void trackPageView(final String pageName, boolean withUserACL)	{
			// Only the bare page name is sent, while the package-prefixed form is kept for
			// comparison; "menu", "menu", "game" sends two reports, and "menu", "game", "menu"
			// sends three.
			String newPageName = getPackageName() + "/" + pageName;
			if (!newPageName.equals(mLastPageName)) {
				AnalyticsApplication.setScreenName(pageName);
				mLastPageName = newPageName;
			}
		}


		public void trackEvent(final String category, final String action, final String label, final int value)
		{
			AnalyticsApplication.trackEvent(category, action, label, value);
		}
		
		public String getLastPageName() {
			return mLastPageName;
		}

	
	/**
	 * On a focus loss with ignoreFocusLost set, sounds keep playing, resume is not blocked, and
	 * the flag is cleared, so it covers one focus loss only.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		resumeWaitForFocus = !hasFocus;
		if (hasFocus) {
			ignoreFocusLost = false;
			resumeApplication();
		} else {
			if( ! ignoreFocusLost) {
				Sound.pauseAllSounds();
			} else {
				ignoreFocusLost = false;
				resumeWaitForFocus = false;
			}
		}
	}
	
	public static void switchActivity(Class<? extends Activity> nextActivity) {
		switchActivity( new Intent(instance, nextActivity) );
	}

	/**
	 * The running child is destroyed with finishing set to true before the next one starts, so
	 * only one child exists at a time.
	 */
	public static void switchActivity(Intent nextActivity) {
		// switch activity
		LocalActivityManager localActivityManager = instance.getLocalActivityManager();
		
		// destroy old activity
		String runningActivity = localActivityManager.getCurrentId();
	    localActivityManager.destroyActivity(runningActivity, true);
		
		// start new activity
	    Window w = localActivityManager.startActivity("" + activityID++, nextActivity);
		// Stored so getRootView and setWakeLock work on the new child's view.
		instance.contentView = w.getDecorView().getRootView();
		
		// display activity
		instance.setContentView(instance.contentView);
		
		// Applies the profile's keep-screen-on setting to the newly shown view.
		instance.setWakeLock();
	}
	
	public static View getRootView() {
		return instance.contentView;
	}
	
	public static GameActivity getInstance() {
		return instance;
	}
	
	/**
	 * Volume and menu keys go to the group so the music volume stream and the options menu defined
	 * here work; other keys go straight to the child, and false is returned when there is none.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_MENU:
				ret = super.onKeyDown(keyCode, event);
				break;
			default:
			    Activity active = getCurrentActivity();
				ret = active != null ? active.onKeyDown(keyCode, event) : false;
				break;
		}
		return ret;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_MENU:
				ret = super.onKeyUp(keyCode, event);
				break;
			default:
			    Activity active = getCurrentActivity();
			    ret = active != null ? active.onKeyUp(keyCode, event) : false;			
			    break;
		}
		return ret;
	}

	
	/**
	 * Touches are queued to the game thread only while it exists and no game-screen dialog is
	 * shown; otherwise false is returned.
	 */
	public boolean onTouchEvent(MotionEvent event) {
	    boolean ret = false;
	    
		if (Playfield.mThread != null && !GameScreenActivity.displayDialog) {
			Playfield.mThread.queueMotionEvent(event);
			ret=true;
		}
	    return ret;
	}

	
	public static void closeApplication() {
		instance.finish();
	}
	
	// -----------------------------------------------------------------------------------
	// Options Menu definitions
	// -----------------------------------------------------------------------------------
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}
	
	/**
	 * Rebuilt before each display so icons and titles match the current profile; on TV the
	 * vibration and wake-lock items are hidden.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		
		// toggle sound button
		item = menu.findItem(R.id.sound);
		if (UserProfile.getCurrentProfile().isSoundEnabled()) {
			item.setIcon(R.drawable.settings_sound_on);
			item.setTitle(getResources().getString(R.string.T_MENU_OPTIONS_SOUND)+" "+getResources().getString(R.string.T_MENU_ON));
		} else {
			item.setIcon(R.drawable.settings_sound_off);
			item.setTitle(getResources().getString(R.string.T_MENU_OPTIONS_SOUND)+" "+getResources().getString(R.string.T_MENU_OFF));
		}
		
		// toggle vibra button
		item = menu.findItem(R.id.vibra);
		if (GunsAndGloryApp.isTV) {
			item.setVisible(false);
		} else {
			if (UserProfile.getCurrentProfile().isVibraEnabled()) {
				item.setIcon(R.drawable.settings_vibra_on);
				item.setTitle(getResources().getString(R.string.T_MENU_OPTIONS_VIBRATION)+" "+getResources().getString(R.string.T_MENU_ON));
			} else {
				item.setIcon(R.drawable.settings_vibra_off);
				item.setTitle(getResources().getString(R.string.T_MENU_OPTIONS_VIBRATION)+" "+getResources().getString(R.string.T_MENU_OFF));
			}
		}
		
		// toggle wake lock button
		item = menu.findItem(R.id.wake_lock);
		if (GunsAndGloryApp.isTV) {
			item.setVisible(false);
		} else {
			if (UserProfile.getCurrentProfile().isWakeLockEnabled()) {
				item.setIcon(R.drawable.settings_backlight_on);
				menu.findItem(R.id.wake_lock).setTitle(getResources().getString(R.string.T_MENU_OPTIONS_BACKLIGHT)+" "+getResources().getString(R.string.T_MENU_ON));
			} else {
				item.setIcon(R.drawable.settings_backlight_off);
				menu.findItem(R.id.wake_lock).setTitle(getResources().getString(R.string.T_MENU_OPTIONS_BACKLIGHT)+" "+getResources().getString(R.string.T_MENU_OFF));
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret=true;
		
		switch (item.getItemId()) {

		case R.id.sound:
			// After switching, enabling sound restarts the current background loop and disabling
			// it selects the "nothing" loop.
			UserProfile.getCurrentProfile().switchSound();
			if (UserProfile.getCurrentProfile().isSoundEnabled()) {
				Sound.setBackgroundLoop(Sound.currentBackgroundLoop);
			} else {
				Sound.setBackgroundLoop(Sound.MUSIC_LOOP_ID_NOTHING);
			}
			if (UserProfile.getCurrentProfile().isSoundEnabled()) {
				item.setIcon(R.drawable.settings_sound_on);
				item.setTitle(getResources().getString(R.string.T_MENU_OPTIONS_SOUND)+" "+getResources().getString(R.string.T_MENU_ON));
			} else {
				item.setIcon(R.drawable.settings_sound_off);
				item.setTitle(getResources().getString(R.string.T_MENU_OPTIONS_SOUND)+" "+getResources().getString(R.string.T_MENU_OFF));
			}
			break;
		case R.id.vibra:
			UserProfile.getCurrentProfile().switchVibra();
			if (UserProfile.getCurrentProfile().isVibraEnabled()) {
				item.setIcon(R.drawable.settings_vibra_on);
				item.setTitle(getResources().getString(R.string.T_MENU_OPTIONS_VIBRATION)+" "+getResources().getString(R.string.T_MENU_ON));
			} else {
				item.setIcon(R.drawable.settings_vibra_off);
				item.setTitle(getResources().getString(R.string.T_MENU_OPTIONS_VIBRATION)+" "+getResources().getString(R.string.T_MENU_OFF));
			}
			break;
		case R.id.wake_lock:
			UserProfile.getCurrentProfile().switchWakeLock();
			if (UserProfile.getCurrentProfile().isWakeLockEnabled()) {
				item.setIcon(R.drawable.settings_backlight_on);
				item.setTitle(getResources().getString(R.string.T_MENU_OPTIONS_BACKLIGHT)+" "+getResources().getString(R.string.T_MENU_ON));
			} else {
				item.setIcon(R.drawable.settings_backlight_off);
				item.setTitle(getResources().getString(R.string.T_MENU_OPTIONS_BACKLIGHT)+" "+getResources().getString(R.string.T_MENU_OFF));
			}
			// Applied immediately so the current view keeps or releases the screen without waiting
			// for the next switch.
			setWakeLock();
			break;
		default:
			ret=super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	private void setWakeLock() {
		if( contentView != null ) {
			contentView.setKeepScreenOn(UserProfile.getCurrentProfile().isWakeLockEnabled());
		}
	}

	public static void ignoreFocusLost() {
		instance.ignoreFocusLost = true;
	}
	
	/**
	 * Inner class, so it updates the enclosing activity's owned-item set, flags and tracking
	 * directly.
	 */
	class 
	GunsAndGloryPurchaseObserver extends PurchaseObserver 
	{
		/**
		 * Stays 0 until the first RESULT_OK purchase response arrives.
		 */
		private long 	mTimeOfLastResponseOk = 0;
		
		public 
		GunsAndGloryPurchaseObserver(Handler handler)
		{
	        super(GameActivity.this, handler);
	    }
	
	    @Override
	    public void 
	    onBillingSupported( boolean supported) 
	    {
	    	// Only a supported report acts: it triggers a one-time restore, sets the flag, and
	    	// tells a BaseActivity child.
	    	if( supported )
	    	{
		    	restoreDatabase();
		    	isInAppBillingSupported = supported;
		    	
		    	Activity 	active = getCurrentActivity();// 現在のアクティビティを取ってくる
	    		
	    		if(active != null && active instanceof BaseActivity)
	    		{
	    			BaseActivity gameActivity = (BaseActivity) active;
	    			gameActivity.onInAppBillingAvailabilityChanged( supported );
	    		}
	    	}
	    }
	
	    @Override
	    public void 
	    onPurchaseStateChange(	Consts.PurchaseState purchaseState, 
	    						String itemId,
	    						int quantity, 
	    						long purchaseTime, 
	    						String developerPayload) 
	    {
	    	// A purchase records the item, refreshes the profile, notifies a BaseActivity child
	    	// with the quantity, and tracks it.
	    	if(purchaseState == Consts.PurchaseState.PURCHASED)
	    	{
	    		// 購入済みのリストに登録
	    		mOwnedItems.add( itemId );
	    		
	    		// アプリ内課金商品が増えたことをプロファイルに反映させる
	    		UserProfile 	profile = UserProfile.getCurrentProfile();
		    	
	    		if(profile != null)
	    		{
	    			profile.checkIabPurchase();
	    		}
		    	
	    		Activity 	active = getCurrentActivity();
                Log.e("hg.buy", "currentActivity: " + active);
		    	if(active != null && active instanceof BaseActivity)
	    		{
	    			BaseActivity gameActivity = (BaseActivity) active;
	    			gameActivity.onItemPurchased(itemId, quantity);
		    	}
	    		
	    		// 課金成立
				trackPageView("iap/statechanged/purchased", false);
				trackEvent("CAT_IAP", "ACTION_BUY_SUCCESS", itemId, quantity);
	    	}
			else if(purchaseState == Consts.PurchaseState.REFUNDED && quantity == 0)
	    	{
				// 購入済みのリストから削除
				mOwnedItems.remove(itemId);
				
				// 返金された
				trackPageView("iap/statechanged/refunded", false);
				trackEvent("CAT_IAP", "ACTION_BUY_REFUNDED", itemId, quantity);
	    	}
			else if(purchaseState == Consts.PurchaseState.CANCELED )
	    	{
				// 購入中にキャンセル
				trackPageView("iap/statechanged/canceled", false);
				
				// Time since the last OK response, e.g. OK at 1000 ms and cancel at 4500 ms sends
				// 3500 as the event value.
				long delay = System.currentTimeMillis()-mTimeOfLastResponseOk;
				
				trackEvent("CAT_IAP", "ACTION_BUY_FAIL", "PurchaseState Cancel", (int)delay);
	    	}
		}
	    
	    @Override
	    public void 
	    onRequestPurchaseResponse(	BillingService.RequestPurchase request,
			                        Consts.ResponseCode responseCode ) 
	    {
	    	switch (responseCode) 
	    	{
	    		// The OK time is stored here so a later cancel can report how long it took.
	    		case RESULT_OK:
	    			trackPageView("iap/response/ok", false);
	    			mTimeOfLastResponseOk = System.currentTimeMillis();
	    			break;
	    			
	    		case RESULT_USER_CANCELED:
	    			// The user canceled the purchase.
	    			trackPageView("iap/response_fail_user_canceled", false);
	    			break;
	    			
	    		case RESULT_SERVICE_UNAVAILABLE:
	    			// The purchase request was unsuccessful because the service is temporarily unavailable.
	    			trackPageView("iap/response_fail_service_unavailable", false);
	    			break;
	    			
	    		case RESULT_BILLING_UNAVAILABLE:
	    			// The purchase request was unsuccessful because billing is unavailable to the current user.
	    			trackPageView("iap/response_fail_billing_unavailable", false);
	    			break;
	    			
	    		case RESULT_ITEM_UNAVAILABLE:
	    			// The purchase request was unsuccessful because the requested item is not available for purchase. 
	    			trackPageView("iap/response_fail_item_unavailable", false);
	    			break;
	    			
	    		case RESULT_ERROR:
	    			trackPageView("iap/response_fail_error", false);
	    			break;
	    			
	    		case RESULT_DEVELOPER_ERROR:
	    			trackPageView("iap/response_fail_developer_error", false);
	    			break;
				default:
					break;
	    	}
	    }
	    
	    @Override
	    public void 
	    onRestoreTransactionsResponse(	BillingService.RestoreTransactions request,
	            						Consts.ResponseCode responseCode ) 
	    {
	    	// Only a successful restore marks the database as initialized, so restoreDatabase
	    	// skips later restores; other codes leave it unset and a restore is tried again.
	    	if (responseCode == Consts.ResponseCode.RESULT_OK) 
	    	{
	    		// Mode 0 is MODE_PRIVATE, the same activity preferences that restoreDatabase
	    		// reads.
	    		SharedPreferences 			prefs = getPreferences(0);
	    		SharedPreferences.Editor 	edit = prefs.edit();
	    		
	    		edit.putBoolean("db_initialized", true);
	    		edit.commit();
	    	}
	    }
	}

	/**
	 * True only when the configuration enables billing and the service has reported it supported.
	 */
	public boolean
	isInAppBillingSupported()
	{
		return isInAppBillingAvailable && isInAppBillingSupported;
	}
	
	public boolean
	isInAppBillingAvailable()
	{
		return isInAppBillingAvailable;
	}
	
	// <アプリ内課金系の関数群>

	private void
	restoreDatabase()
	{
		// A restore of past transactions is requested only until a successful response has set the
		// flag.
		SharedPreferences 	prefs = getPreferences(MODE_PRIVATE);
		boolean 			initialized = prefs.getBoolean("db_initialized", false);
	
		if( !initialized )
		{
			mBillingService.restoreTransactions();
		}
	}	
	
	private void
	initializeOwnedItems()
	{
		// The database query runs on a new thread so it stays off the UI thread.
		new Thread(new Runnable() 
		{
	    	public void 
			run() 
	    	{
	    		doInitializeOwnedItems();
	    	}
		}).start();
	}
	
	private void
	doInitializeOwnedItems()
	{
		// Each row's "_id" column holds a product ID; getColumnIndexOrThrow throws if that column
		// is absent, and the finally block closes the cursor either way.
		Cursor owned = mPurchaseDatabase.queryAllPurchasedItems();

		if( owned != null ) 
		{
			final Set<String> ownedItems = new HashSet<String>();
			try 
			{
				int productId = owned.getColumnIndexOrThrow("_id");
				while (owned.moveToNext()) 
				{
					String id = owned.getString(productId);
					Log.e("cc", "Adding previously bought item: " + id);
					ownedItems.add(id);
				}
			} 
			finally 
			{
				owned.close();
			}
	
			// The merge and profile check are posted to mHandler so they run on the UI thread that
			// created it; adding items already present leaves the set unchanged.
			mHandler.post(new Runnable() 
			{
				public void 
				run() 
				{
					mOwnedItems.addAll(ownedItems);
					
					UserProfile 	profile = UserProfile.getCurrentProfile();
	
					if(profile != null)
					{
						profile.checkIabPurchase();
					}
				}
			});
		}
	}
}
