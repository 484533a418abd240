package com.hg.gunsandglory;

import com.hg.gunsandglory.datastorage.SaveGame;
import com.hg.gunsandglory.graphics.BitmapManager;

/**
 *  The thread that loads stuff in the background
 */
public class Loader extends Thread {

  /**
   * The splash activity polls isSuspend and supplies requestAd.
   */
  private WkbSplashScreenActivity mSplashScreenActivity;

  public Loader(WkbSplashScreenActivity splashScreenActivity) {
    this.mSplashScreenActivity = splashScreenActivity;
  }

  @Override
  public void run() {

    //sleep to give UI a small head start
    try {
      // Interruptions during both waits are ignored, so the loader always proceeds.
      sleep(1500);
    } catch (InterruptedException e) {
    }

    while (mSplashScreenActivity.isSuspend) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
      } // no signal has been given to unsuspend thread so we sleep
    }
    BitmapManager.sharedInstance().loadFontBitmaps();

    onLoadApplication();

    // requestAd is posted to the UI thread because this method runs on the loader thread.
    mSplashScreenActivity.runOnUiThread(new Runnable() {
      
      public void run() {
        mSplashScreenActivity.requestAd();
      }
    });
  }
  
  /** 
   * Loads/creates the highscore table
   */
  private void onLoadApplication() {
    GunsAndGloryApp app = GunsAndGloryApp.getApplication();
    
    // Load the highscores... if none are stored, create an empty table
    app.mHighscore = new int[61];
    app.mHighscoreNames = new String[61];
    for (int i = 0; i < 61; i++)
      app.setHighscoreNames(i, "");
    if (!SaveGame.loadHighscore()) {
      SaveGame.resetHighscore();
    }
  }
  
}
