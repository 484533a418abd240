/*
 * Shows a help screen as a row of pages that the user steps through with on-screen arrows or D-pad
 * keys. The page order lives in helpScreens, padded with -1 at both ends. pageIndex,
 * mPreviousPageId, mCurrentPageId and mNextPageId always describe the page in view and its two
 * neighbours. Each step starts a slide-in and a slide-out animation and hides the arrow buttons.
 * When the slide-in ends, its listener shows the arrows again and hides the neighbour pages.
 * Stepping back from the first page, or forward from the last, returns to the main menu.
 */
package com.hg.gunsandglory;

import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.hg.gunsandglory.game.Sound;

import jp.ixrono.gunsandglory.gp.R;

public class HelpScreenActivity extends BaseActivity
{
  private String mTrackingName;
  
  /**
   * Page layout IDs with -1 sentinels at both ends, so that pageIndex ± 1 never leaves the array.
   * The array is static and onCreate replaces it before any paging.
   */
  private static int[] helpScreens = {-1, R.id.hs_info_page_layout, 
    R.id.hs_zero_page_layout, R.id.hs_first_page_layout, R.id.hs_second_page_layout, R.id.hs_third_page_layout, -1};

  /**
   * Layout ID of the page left of the current one, or -1 when the current page is the first.
   */
  private int mPreviousPageId;

  private int mCurrentPageId;

  /**
   * Layout ID of the page right of the current one, or -1 when the current page is the last.
   */
  private int mNextPageId;

  private Animation mSlideInAnimationFromRight;

  private Animation mSlideOutAnimationToRight;

  private Animation mSlideInAnimationFromLeft;

  private Animation mSlideOutAnimationToLeft;

  /**
   * Index into helpScreens of the page in view; it stays between 1 and helpScreens.length-2.
   */
  private int pageIndex = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if(GunsAndGloryApp.isTV)
    {
    }
            
    setContentView(R.layout.screen_help);

    mPreviousPageId = -1;
    
    // With PSX keys the extra "zero" page is included, giving 7 entries; otherwise there are 6 and
    // the last real page sits at index 4.
    if(GunsAndGloryApp.hasPSXKeys)
    {
      helpScreens = new int[] {-1, R.id.hs_info_page_layout, 
          R.id.hs_zero_page_layout, R.id.hs_first_page_layout, R.id.hs_second_page_layout, R.id.hs_third_page_layout, -1};
    }
    else
    {
      helpScreens = new int[] {-1, R.id.hs_info_page_layout, 
          R.id.hs_first_page_layout, R.id.hs_second_page_layout, R.id.hs_third_page_layout, -1};
    }
    
    // Index 1 is the first real page, so the previous page stays -1 from the assignment above.
    mCurrentPageId = helpScreens[1];
    mNextPageId = helpScreens[2];
    
    setupAnimations();
    // Set here because onStart, which runs after onCreate, reports this name as a page view.
    mTrackingName = "menu/help";
  }
  
  @Override
  public void onDestroy() 
  {
      super.onDestroy();
      removeBackgroundDrawable(findViewById(R.id.help_screen));
  }
  
  private void setupAnimations()
  {
    mSlideInAnimationFromRight = AnimationUtils.loadAnimation(this, jp.telteza.R.anim.zoom_in);
    mSlideInAnimationFromRight.setAnimationListener(new Animation.AnimationListener(){

      @Override
      public void onAnimationStart(Animation animation)
      {}

      @Override
      public void onAnimationRepeat(Animation animation)
      {}

      // This runs after onLeftButton or onRightButton has already moved the three IDs. It
      // therefore hides the new neighbours, and one of them is the page that just slid out.
      @Override
      public void onAnimationEnd(Animation animation)
      {
          findViewById(R.id.hs_previous_page_button).setVisibility(View.VISIBLE);
          findViewById(R.id.hs_next_page_button).setVisibility(View.VISIBLE);
          if(mPreviousPageId != -1)
            findViewById(mPreviousPageId).setVisibility(View.GONE);
          if(mNextPageId != -1)
            findViewById(mNextPageId).setVisibility(View.GONE);
      }});
    
    mSlideOutAnimationToRight = AnimationUtils.loadAnimation(this, R.anim.help_slide_out_to_right);
    
    mSlideInAnimationFromLeft = AnimationUtils.loadAnimation(this, jp.telteza.R.anim.together);
    mSlideInAnimationFromLeft.setAnimationListener(new Animation.AnimationListener(){

      @Override
      public void onAnimationStart(Animation animation)
      {}

      @Override
      public void onAnimationRepeat(Animation animation)
      {}

      @Override
      public void onAnimationEnd(Animation animation)
      {
          findViewById(R.id.hs_previous_page_button).setVisibility(View.VISIBLE);
          findViewById(R.id.hs_next_page_button).setVisibility(View.VISIBLE);
          if(mPreviousPageId != -1)
            findViewById(mPreviousPageId).setVisibility(View.GONE);
          if(mNextPageId != -1)
            findViewById(mNextPageId).setVisibility(View.GONE);
      }});
    
    mSlideOutAnimationToLeft = AnimationUtils.loadAnimation(this, jp.telteza.R.anim.zoom_out);
  }
  
  @Override
  public void onLocaleChanged()
  {
    ((TextView)findViewById(R.id.hs_first_page_text_1)).setText(R.string.T_IA_HELP_01);
    ((TextView)findViewById(R.id.hs_first_page_text_2)).setText(R.string.T_IA_HELP_02_ANDROID);
    ((TextView)findViewById(R.id.hs_second_page_text_1)).setText(R.string.T_IA_HELP_03);
    ((TextView)findViewById(R.id.hs_second_page_text_2)).setText(R.string.T_IA_HELP_06);
    ((TextView)findViewById(R.id.hs_third_page_text_1)).setText(R.string.T_IA_HELP_UNITS_WEAK);
    ((TextView)findViewById(R.id.hs_third_page_text_2)).setText(R.string.T_IA_HELP_UNITS_STRONG);
  } 
  
  public void onLeftButton(View view)
  {
    // play sound
    Sound.playSound(R.raw.sound_wood_button);
    
    // On the first page there is nothing to the left, so the press leaves the help screen instead.
    if(mCurrentPageId != helpScreens[1])
    {
      findViewById(mPreviousPageId).setVisibility(View.VISIBLE);
      findViewById(mCurrentPageId).setVisibility(View.VISIBLE);
      
      findViewById(mPreviousPageId).setAnimation(mSlideInAnimationFromLeft);
      findViewById(mCurrentPageId).setAnimation(mSlideOutAnimationToRight);
      mSlideOutAnimationToRight.startNow();
      mSlideInAnimationFromLeft.startNow();
      
      findViewById(R.id.hs_previous_page_button).setVisibility(View.INVISIBLE);
      findViewById(R.id.hs_next_page_button).setVisibility(View.INVISIBLE);
      // The page two steps to the right may still carry an earlier animation; it is cleared and
      // hidden so only two pages take part in this slide.
      if(mNextPageId != -1)
      {
        findViewById(mNextPageId).setAnimation(null);
        findViewById(mNextPageId).setVisibility(View.GONE);
      }

      // Shifts the window one step left. Example: at pageIndex 2 (first page, non-PSX), next
      // becomes first, current becomes info, previous becomes -1.
      mNextPageId     = helpScreens[pageIndex];
      mCurrentPageId  = helpScreens[--pageIndex];
      mPreviousPageId = helpScreens[pageIndex - 1];
    }
    else
    {
      onBack();
    }
  }

  public void onRightButton(View view)
  {
    // play sound
    Sound.playSound(R.raw.sound_wood_button);
    
    // helpScreens.length-2 is the last real page, because the final entry is the -1 sentinel.
    if(mCurrentPageId != helpScreens[helpScreens.length-2])
    {
      findViewById(mNextPageId).setVisibility(View.VISIBLE);
      findViewById(mCurrentPageId).setVisibility(View.VISIBLE);
      
      findViewById(mNextPageId).setAnimation(mSlideInAnimationFromRight);
      findViewById(mCurrentPageId).setAnimation(mSlideOutAnimationToLeft);
      if(mPreviousPageId != -1)
      {
        findViewById(mPreviousPageId).setAnimation(null);
        findViewById(mPreviousPageId).setVisibility(View.GONE);
      }
      
      mSlideOutAnimationToLeft.startNow();
      mSlideInAnimationFromRight.startNow();
      
      findViewById(R.id.hs_previous_page_button).setVisibility(View.INVISIBLE);
      findViewById(R.id.hs_next_page_button).setVisibility(View.INVISIBLE);
      
      // Shifts the window one step right. Example: from pageIndex 1 (non-PSX), previous becomes
      // info, current becomes first, next becomes second. On the last page, next becomes the -1
      // sentinel.
      mPreviousPageId = helpScreens[pageIndex];
      mCurrentPageId = helpScreens[++pageIndex];
      mNextPageId =  helpScreens[pageIndex + 1];
    }
    else
    {
      onBack();
    }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean result = true;
    // On devices that report a BUTTON_1 key, DPAD_CENTER is consumed and does nothing, so it does
    // not also act as "next".
    if(KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_1) && keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
      return result;
      
    switch(keyCode)
    {
      case KeyEvent.KEYCODE_DPAD_LEFT: onLeftButton(null); break;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_DPAD_RIGHT: onRightButton(null); break;
      case KeyEvent.KEYCODE_BACK:
      case KeyEvent.KEYCODE_BUTTON_10: onBack(); break;
      default:
        // Any other key is left to the base class, and its result is returned.
        result = super.onKeyDown(keyCode, event);
    }
    return result;
  }
  
  @Override
  protected void onStart() 
  {
    super.onStart();
    GameActivity.getInstance().trackPageView(mTrackingName, true);
  }
  
  private void onBack()
  {
    GameActivity.switchActivity(MainMenuScreenActivity.class);
  }
}
