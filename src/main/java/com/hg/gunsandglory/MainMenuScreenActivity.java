/*
 * Runs the game's main menu screen. The first time it is created in the process, it slides the
 * buttons, portrait column and logo in and blocks all button input until the button slide ends;
 * later creations skip the animations and allow input at once. Social buttons are hidden when
 * Configuration has no entry for their feature. Every click handler first checks inputAllowed,
 * then plays a click sound and either switches screen through GameActivity.switchActivity or opens
 * a link with an ACTION_VIEW intent. The back key closes the whole application instead of
 * returning to a previous screen.
 */
package com.hg.gunsandglory;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.hg.android.Configuration;
import com.hg.gunsandglory.datastorage.UserProfile;
import com.hg.gunsandglory.game.Sound;
import com.hg.gunsandglory.widget.MainMenuAnimatedPortrait;

import jp.ixrono.analytics.AnalyticsApplication;
import jp.ixrono.gunsandglory.gp.R;

public class MainMenuScreenActivity extends BaseActivity {
	public static final int DIALOG_ID_CLOSE_APP_QUESTION = 0;
	
	private AlertDialog alertDialog;
	
	private boolean inputAllowed;
	
	/**
	 * Static, so it lasts across recreations of this activity in the same process; only the first
	 * onCreate sees true.
	 */
	static private boolean isFirstStart = true;
	
	private String mTrackingName;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_main_menu);
		
		mTrackingName = "menu/main";

		// On the first start, input stays blocked until the button-box animation's onAnimationEnd
		// sets inputAllowed to true.
		if (isFirstStart) {
			inputAllowed = false;
			// start running animation
			setupAnimations();

		} else {
			inputAllowed = true;
			MainMenuAnimatedPortrait portrait = (MainMenuAnimatedPortrait) findViewById(R.id.ms_portrait);
			if (portrait != null) {
				// Later starts have no slide-in, so the portrait is put straight into state -1.
				portrait.setState(-1);
			}
		}
		
		setupBuyButton();
		shouldContainFeature("facebook");
		shouldContainFeature("twitter");
		
		Sound.setBackgroundLoop(R.raw.music_maintheme);

		// Must run after the two shouldContainFeature calls, because they read this flag to decide
		// whether to play their entrance animations.
		isFirstStart = false;
	}
	
	/**
	 * Maps a feature name to its button view and entrance animation. When Configuration has no
	 * entry for the feature, the button is hidden with GONE. When it has one, the animation plays
	 * only on the first start; on later starts the button shows with no animation.
	 */
	private void shouldContainFeature(String strFeatureName) {
		int iImage = -1;
		int iAnimID = -1;
		
		if (strFeatureName.equals("facebook")) {
			iImage = R.id.ms_facebook_button;
			iAnimID = jp.telteza.R.anim.slide_down;
			
		} else if (strFeatureName.equals("twitter")) {
			iImage = R.id.ms_twitter_button;
			iAnimID = R.anim.twitter_button_fade_in;
			
		} else {
			Log.d("GnG", "No feature available, no image id / animation id known!");
		}
		
		if (Configuration.getFeature(strFeatureName)==null){
			findViewById(iImage).setVisibility(View.GONE);
			
		} else if (isFirstStart) {
			View img = findViewById(iImage);
			Animation anim = AnimationUtils.loadAnimation(this, iAnimID);
			img.setAnimation(anim);
			anim.startNow();
			
		}
	}

	private void setupBuyButton() {
	}
	
	@Override
	public void onInAppBillingAvailabilityChanged(boolean isSupported) {
		setupBuyButton();
	}
	
	@Override
	public void onItemPurchased(String productId, int quantity) {
		super.onItemPurchased(productId, quantity);
		setupBuyButton();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeBackgroundDrawable(findViewById(R.id.main_menu_screen));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// True marks the key as handled; only back and BUTTON_10 are handled here, and every other
		// key goes to the superclass.
		boolean bRet = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_BUTTON_10:
			// The stop is reported to analytics before closeApplication ends the app.
			AnalyticsApplication.reportActivityStop(this);
			GameActivity.closeApplication();
			break;
		default:
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

	/**
	 * The click sound plays before the toggle. After it, the saved Sound.currentBackgroundLoop is
	 * restarted when sound is now on, and MUSIC_LOOP_ID_NOTHING is set when it is off.
	 */
	public void onSoundButtonClick(View v) {
		if (inputAllowed) {
			Sound.playSound(R.raw.sound_wood_button);
			UserProfile.getCurrentProfile().switchSound();
			if (UserProfile.getCurrentProfile().isSoundEnabled()) {
				Sound.setBackgroundLoop(Sound.currentBackgroundLoop);
			} else {
				Sound.setBackgroundLoop(Sound.MUSIC_LOOP_ID_NOTHING);
			}
		}
	}

	public void onPortraitImageClick(View v) {
		if (inputAllowed) {
			// The cast means this handler must only be wired to a MainMenuAnimatedPortrait view.
			MainMenuAnimatedPortrait portrait = (MainMenuAnimatedPortrait) v;
			portrait.resetToState(2);
		}
	}
	
	public void onBuyButtonClick(View v) {
		if (inputAllowed) {
			Sound.playSound(R.raw.sound_wood_button);
			
			// Open the developer page in the store
			Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
	
	public void onFacebookButtonClick (View v) {
		if (inputAllowed) {
			// The click event is only sent when the analytics switch is set to
			// GOOGLE_ANALYTICS_ON.
			if (GameActivity.useGoogleAnalytics==GameActivity.GOOGLE_ANALYTICS_ON) {
				GameActivity.getInstance().trackEvent("CAT_APPLICATION","ACTION_CLICKED","/button/facebook",1);
			}
			
			String strUrl = getResources().getString(R.string.url_facebook);
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
			startActivity(myIntent);
			
			// Game audio is paused because the link opens another app in front of the game.
			Sound.pauseAllSounds();
		}
	}
	
	public void onTwitterButtonClick (View v) {
		if (inputAllowed) {
			if (GameActivity.useGoogleAnalytics==GameActivity.GOOGLE_ANALYTICS_ON) {
				GameActivity.getInstance().trackEvent("CAT_APPLICATION","ACTION_CLICKED","/button/twitter",1);
			}
			
			String strUrl = getResources().getString(R.string.url_twitter);
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
			startActivity(myIntent);
			
			Sound.pauseAllSounds();
		}
	}

	public void onStartButtonClick(View v) {
		if (inputAllowed) {
			Sound.playSound(R.raw.sound_wood_button);
			// The page view is reported before the switch to map selection.
			GameActivity.getInstance().trackPageView(mTrackingName, true);
			GameActivity.switchActivity(MapSelectionActivity.class);
		}
	}

	public void onHelpButtonClick(View v) {
		if (inputAllowed) {
			Sound.playSound(R.raw.sound_wood_button);
			GameActivity.switchActivity(HelpScreenActivity.class);
		}
	}

	public void onOptionButtonClick(View v) {
		if (inputAllowed) {
			Sound.playSound(R.raw.sound_wood_button);
			GameActivity.switchActivity(OptionScreenActivity.class);
		}
	}
	
	/**
	 * Builds three 1000 ms accelerate-decelerate slides. The button layout moves in from screenW
	 * pixels to the right, the portrait column from 0.3 of the parent width, and the logo from one
	 * own height above. Width and height are first swapped so that width is the larger side; for
	 * example, 480x800 becomes 800x480.
	 */
	private void setupAnimations() {
		int screenW = GunsAndGloryApp.getApplication().getScreenWidth(this);
		int screenH = GunsAndGloryApp.getApplication().getScreenHeight(this);
		// Use landscape dimensions
		if (screenW < screenH) {
			int tmp = screenW;
			screenW = screenH;
			screenH = tmp;
		}

		View buttonBox = findViewById(R.id.ms_button_box);
		TranslateAnimation mButtonBackgroundAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, screenW, Animation.ABSOLUTE, 0,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		// initialize resolves the relative values against the size given here. With an 800 px
		// landscape width, the portrait's 0.3f start becomes 240 px.
		mButtonBackgroundAnimation.initialize(buttonBox.getWidth(), buttonBox.getHeight(), screenW,
				screenH);
		mButtonBackgroundAnimation
				.setInterpolator(new AccelerateDecelerateInterpolator());
		mButtonBackgroundAnimation.setDuration(1000);
		mButtonBackgroundAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Button input is enabled only once the buttons have finished sliding into place.
				inputAllowed = true;
			}
		});
		// startNow sets the start time to now, so the 1000 ms run from this call and not from the
		// first draw.
		mButtonBackgroundAnimation.startNow();
		findViewById(R.id.ms_buttons_layout).setAnimation(mButtonBackgroundAnimation);

		View portrait = findViewById(R.id.ms_column_0);
		TranslateAnimation mPortraitAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.3f, Animation.ABSOLUTE, 0,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		mPortraitAnimation.initialize(portrait.getWidth(), portrait.getHeight(), screenW, screenH);
		mPortraitAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		mPortraitAnimation.setDuration(1000);
		mPortraitAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) {  }
			@Override
			public void onAnimationEnd(Animation animation) {
				MainMenuAnimatedPortrait portrait = (MainMenuAnimatedPortrait) findViewById(R.id.ms_portrait);
				// After the portrait column has arrived, the portrait is switched to state 3.
				portrait.setState(3);
			}
		});
		mPortraitAnimation.startNow();
		portrait.setAnimation(mPortraitAnimation);

		View logoImage = findViewById(R.id.ms_logo_image);
		TranslateAnimation mLogoAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0);
		mLogoAnimation.initialize(logoImage.getWidth(), logoImage.getHeight(), screenW, screenH);
		mLogoAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		mLogoAnimation.setDuration(1000);
		mLogoAnimation.startNow();
		logoImage.setAnimation(mLogoAnimation);
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Locale handling
	
	@Override
	public void onLocaleChanged() {
		((TextView) findViewById(R.id.ms_start_button)).setText(R.string.T_IA_MENU_START);
		((TextView) findViewById(R.id.ms_help_button)).setText(R.string.T_IA_MENU_HELP);
		((TextView) findViewById(R.id.ms_buy_button)).setText(R.string.T_IA_MENU_BUY_FULL);
	}
	
}
