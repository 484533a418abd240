/*
 * Runs the options screen: three toggle buttons for sound, vibration and keeping the screen on,
 * each backed by a flag on the current UserProfile, plus a set of help pages stepped through with
 * paired slide animations. refresh() copies the three profile flags into the button labels on
 * resume and on regaining focus, while each click handler flips one flag and relabels its own
 * button at once. Page navigation keeps four fields in step: pageIndex points into helpScreens,
 * and the previous, current and next view ids are read from the entries around it, with -1 meaning
 * there is no neighbour. Leaving the first page backwards, or the last page forwards, returns to
 * the main menu, as do the Back and B keys.
 */
package com.hg.gunsandglory;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.hg.gunsandglory.datastorage.UserProfile;
import com.hg.gunsandglory.game.Sound;
import com.hg.gunsandglory.widget.ScaleButton;

import jp.ixrono.gunsandglory.gp.R;

public class OptionScreenActivity extends BaseActivity {

   
	/**
	 * Table of page layout ids with a -1 sentinel at each end, so that pageIndex-1 and pageIndex+1
	 * are always valid indexes while pageIndex stays on a real page.
	 */
	private static int[] helpScreens = { -1,
	R.id.hs_zero_page_layout,
    R.id.hs_first_page_layout,
    R.id.hs_second_page_layout,
    -1,
  };
	
    /**
     * Index into helpScreens of the page shown now; 1 is the first real page.
     */
    private int pageIndex = 1;
    /**
     * View ids of the neighbouring and current pages, or -1 where no page exists; they must always
     * equal helpScreens[pageIndex-1], [pageIndex] and [pageIndex+1].
     */
    private int mPreviousPageId;
    private int mCurrentPageId;
    private int mNextPageId;
    private Animation mSlideInAnimationFromLeft;
    private Animation mSlideInAnimationFromRight;
    private Animation mSlideOutAnimationToRight;
    private Animation mSlideOutAnimationToLeft;

    @Override
    protected void onCreate (final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.screen_option);
	mPreviousPageId = -1;
	// Replaces the static table with a two-page sequence, so this array, not the field
	// initializer, drives navigation; its length of 4 makes helpScreens[length-2] the last page.
	helpScreens = new int[] { -1,
			R.id.hs_first_page_layout,
		    R.id.hs_second_page_layout,		
		    -1,		  
	  };

	// Starts on the first page with no previous page and the second page as next.
	mCurrentPageId = helpScreens[1];
	mNextPageId = helpScreens[2];	  
	
	if (GunsAndGloryApp.isTV)
	{
	}
	
	if (GunsAndGloryApp.isTV)
	{
	}

	// Must run before any page button can be pressed, because the animation fields stay null until
	// it loads them.
	setupAnimations();
    }

    @Override
    protected void onResume () {
		super.onResume();
	
	// Relabels the toggles from the profile, since the flags may have changed while this screen
	// was away.
	refresh();
    }
    @Override
    public void onDestroy () {
	super.onDestroy();

	removeBackgroundDrawable(findViewById(R.id.help_screen));
    }
    @Override
    public void onWindowFocusChanged (final boolean hasFocus) {
	super.onWindowFocusChanged(hasFocus);
	if (hasFocus) {
	    refresh();
	}
    }
    /**
     * Sets each toggle label from its profile flag; it only reads the profile and never changes
     * it.
     */
    private void refresh () {
       if (UserProfile.getCurrentProfile().isSoundEnabled()) {
	    ((ScaleButton) findViewById(R.id.ms_sound_button)).setText(R.string.T_MENU_OPTIONS_SOUND_ON);
	} else {
	    ((ScaleButton) findViewById(R.id.ms_sound_button)).setText(R.string.T_MENU_OPTIONS_SOUND_OFF);
	}
	if (UserProfile.getCurrentProfile().isVibraEnabled()) {
	    ((ScaleButton) findViewById(R.id.ms_vib_button)).setText(R.string.T_MENU_OPTIONS_VIBRATION_ON);
	} else {
	    ((ScaleButton) findViewById(R.id.ms_vib_button)).setText(R.string.T_MENU_OPTIONS_VIBRATION_OFF);
	}
	if (UserProfile.getCurrentProfile().isWakeLockEnabled()) {
	    ((ScaleButton) findViewById(R.id.ms_bl_button)).setText(R.string.T_MENU_OPTIONS_LIGHT_ON);
	} else {
	    ((ScaleButton) findViewById(R.id.ms_bl_button)).setText(R.string.T_MENU_OPTIONS_LIGHT_OFF);
	}


    }
    
	 private void setupAnimations() {
			mSlideInAnimationFromRight = AnimationUtils.loadAnimation(this, jp.telteza.R.anim.zoom_in);

			mSlideInAnimationFromRight.setAnimationListener(new Animation.AnimationListener() {

			    public void onAnimationStart(final Animation animation) {
			        // empty
			    }

			    public void onAnimationRepeat(final Animation animation) {
			        // empty
			    }

			    // By the time this runs, the navigation fields already point at the new
			    // neighbours, so hiding them sets the page that just slid out to GONE and brings
			    // back the arrow buttons hidden during the move.
			    public void onAnimationEnd(final Animation animation) {
			    	findViewById(R.id.hs_previous_page_button).setVisibility(View.VISIBLE);
			        findViewById(R.id.hs_next_page_button).setVisibility(View.VISIBLE);

			        if(mPreviousPageId != -1) {
			            findViewById(mPreviousPageId).setVisibility(View.GONE);
			        }
			        if(mNextPageId != -1) {
			            findViewById(mNextPageId).setVisibility(View.GONE);
			        }
			    }
			});

			mSlideOutAnimationToRight = AnimationUtils.loadAnimation(this, R.anim.help_slide_out_to_right);

			// Reuses the same end-of-animation cleanup for backward moves; the outgoing animations
			// have no listener, so this cleanup comes only from the incoming animation.
			mSlideInAnimationFromLeft = AnimationUtils.loadAnimation(this, jp.telteza.R.anim.together);
			mSlideInAnimationFromLeft.setAnimationListener(new Animation.AnimationListener() {

			    public void onAnimationStart(final Animation animation) {
			        // empty
			    }

			    public void onAnimationRepeat(final Animation animation) {
			        // empty
			    }

			    public void onAnimationEnd(final Animation animation) {
			    	findViewById(R.id.hs_previous_page_button).setVisibility(View.VISIBLE);
			        findViewById(R.id.hs_next_page_button).setVisibility(View.VISIBLE);

			        if(mPreviousPageId != -1) {
			            findViewById(mPreviousPageId).setVisibility(View.GONE);
			        }
			        if(mNextPageId != -1) {
			            findViewById(mNextPageId).setVisibility(View.GONE);
			        }
			    }
			});

			mSlideOutAnimationToLeft = AnimationUtils.loadAnimation(this, jp.telteza.R.anim.zoom_out);
	    }
	 
public void onSoundButtonClick (final View v) {
	// Toggles first, then starts the remembered background loop when sound is now on or stops
	// music when it is off, and relabels the button.
	Sound.playSound(R.raw.sound_wood_button);
	UserProfile.getCurrentProfile().switchSound();
	if(UserProfile.getCurrentProfile().isSoundEnabled()) {		
	    Sound.setBackgroundLoop(Sound.currentBackgroundLoop);
	} else {
	    Sound.setBackgroundLoop(Sound.MUSIC_LOOP_ID_NOTHING);
	} 
	if (UserProfile.getCurrentProfile().isSoundEnabled()) {
		((TextView) findViewById(R.id.ms_sound_button)).setText(R.string.T_MENU_OPTIONS_SOUND_ON);
	} else {
		((TextView) findViewById(R.id.ms_sound_button)).setText(R.string.T_MENU_OPTIONS_SOUND_OFF);
	}
    }

public void onVibrationButtonClick (final View v) {
	Sound.playSound(R.raw.sound_wood_button);
	UserProfile.getCurrentProfile().switchVibra();
	if (UserProfile.getCurrentProfile().isVibraEnabled()) {
		// A 200 ms buzz when vibration is switched on, so the user feels the new setting at once.
		Vibrator vibrator =(Vibrator) GunsAndGloryApp.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	    ((TextView) findViewById(R.id.ms_vib_button)).setText(R.string.T_MENU_OPTIONS_VIBRATION_ON);	    
	} else {
	    ((TextView) findViewById(R.id.ms_vib_button)).setText(R.string.T_MENU_OPTIONS_VIBRATION_OFF);
	}
    }

public void onBackLightButtonClick (final View v) {
	
	
	Sound.playSound(R.raw.sound_wood_button);
	UserProfile.getCurrentProfile().switchWakeLock();
	// Applies the new keep-screen-on flag to the game's root view right away instead of waiting
	// for the next screen.
	GameActivity.getRootView().setKeepScreenOn(UserProfile.getCurrentProfile().isWakeLockEnabled());
	if (UserProfile.getCurrentProfile().isWakeLockEnabled()) {
	    ((TextView) findViewById(R.id.ms_bl_button)).setText(R.string.T_MENU_OPTIONS_LIGHT_ON);
	} else {
	    ((TextView) findViewById(R.id.ms_bl_button)).setText(R.string.T_MENU_OPTIONS_LIGHT_OFF);
	}
}

/**
 * Same forward move as onRightButton; from the last page there is nothing to move to.
 */
public void onCreditButtonClick(final View v) {
	// On the last page next is -1, so the call does nothing; otherwise it makes the same forward
	// move as onRightButton.
	if (mNextPageId == -1)
		return;
	Sound.playSound(R.raw.sound_wood_button);
	findViewById(mNextPageId).setVisibility(View.VISIBLE);
	findViewById(mCurrentPageId).setVisibility(View.VISIBLE);

	findViewById(mNextPageId).setAnimation(mSlideInAnimationFromRight);
	findViewById(mCurrentPageId).setAnimation(mSlideOutAnimationToLeft);
	if(mPreviousPageId != -1) {
	    findViewById(mPreviousPageId).setAnimation(null);
	    findViewById(mPreviousPageId).setVisibility(View.GONE);
	}
	mSlideOutAnimationToLeft.startNow();
	mSlideInAnimationFromRight.startNow();
	findViewById(R.id.hs_previous_page_button).setVisibility(View.INVISIBLE);
	findViewById(R.id.hs_next_page_button).setVisibility(View.INVISIBLE);

	// Moves the window one step forward, for example from pageIndex 1 to 2: previous becomes the
	// first page, current the second, and next helpScreens[3], which is -1.
	mPreviousPageId = helpScreens[pageIndex];
	pageIndex++;
	mCurrentPageId = helpScreens[pageIndex];
	mNextPageId = helpScreens[pageIndex+1];
}	


public void onLeftButton (final View v) {
	
	Sound.playSound(R.raw.sound_wood_button);
	// On the first page there is nothing to go back to, so Left leaves the screen.
	if(mCurrentPageId != helpScreens[1]) {
	    findViewById(mPreviousPageId).setVisibility(View.VISIBLE);
	    findViewById(mCurrentPageId).setVisibility(View.VISIBLE);

	    findViewById(mPreviousPageId).setAnimation(mSlideInAnimationFromLeft);
	    findViewById(mCurrentPageId).setAnimation(mSlideOutAnimationToRight);
	    
	    mSlideOutAnimationToRight.startNow();
	    mSlideInAnimationFromLeft.startNow();
	    
	    findViewById(R.id.hs_previous_page_button).setVisibility(View.INVISIBLE);
	    findViewById(R.id.hs_next_page_button).setVisibility(View.INVISIBLE);

	    
	    if(mNextPageId != -1) {
	    	findViewById(mNextPageId).setAnimation(null);
	    	findViewById(mNextPageId).setVisibility(View.GONE);
	    }
	    
	    // Moves the window one step back, for example from 2 to 1: next becomes the second page,
	    // current the first, and previous helpScreens[0], which is -1.
	    mNextPageId = helpScreens[pageIndex];
		pageIndex--;
		mCurrentPageId = helpScreens[pageIndex];
		mPreviousPageId = helpScreens[pageIndex-1];
		
	}else {
		onBack();
	}
    }

    public void onRightButton (final View v) {
	Sound.playSound(R.raw.sound_wood_button);

	// With the two-page table, helpScreens[length-2] is the second page, so pressing Right there
	// leaves the screen.
	if(mCurrentPageId != helpScreens[helpScreens.length-2]) {
	    findViewById(mNextPageId).setVisibility(View.VISIBLE);
	    findViewById(mCurrentPageId).setVisibility(View.VISIBLE);

	    findViewById(mNextPageId).setAnimation(mSlideInAnimationFromRight);
	    findViewById(mCurrentPageId).setAnimation(mSlideOutAnimationToLeft);
	    if(mPreviousPageId != -1) {
	        findViewById(mPreviousPageId).setAnimation(null);
	        findViewById(mPreviousPageId).setVisibility(View.GONE);
	    }

	    mSlideOutAnimationToLeft.startNow();
	    mSlideInAnimationFromRight.startNow();
	    findViewById(R.id.hs_previous_page_button).setVisibility(View.INVISIBLE);
	    findViewById(R.id.hs_next_page_button).setVisibility(View.INVISIBLE);
	    
	    mPreviousPageId = helpScreens[pageIndex];
		pageIndex++;
		mCurrentPageId = helpScreens[pageIndex];
		mNextPageId = helpScreens[pageIndex+1];
				
	}else {
		onBack();
	}
    }
    
    @Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean res=true;
		// On devices with a BUTTON_1 key, D-pad centre is swallowed and has no effect here.
		if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_1) && keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
			return true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_BUTTON_B:
			onBack();
		break;
		// Only D-pad left is mapped, to a backward page move; D-pad right goes to the superclass.
		case KeyEvent.KEYCODE_DPAD_LEFT:
			onLeftButton(null);
		break;
		default:
			res = super.onKeyDown(keyCode, event);
			break;

		}

		return res;
	}
    
    private void onBack () {
    	GameActivity.switchActivity(MainMenuScreenActivity.class);
    }
}
