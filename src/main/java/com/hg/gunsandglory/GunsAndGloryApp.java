package com.hg.gunsandglory;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.hg.gunsandglory.datastorage.SaveGame;
import com.hg.gunsandglory.graphics.BitmapManager;
import com.hg.gunsandglory.util.NSDictionary;

import java.util.ArrayList;

import jp.ixrono.analytics.AnalyticsApplication;

/**
 * Application class managing global state like application config
 */
public class GunsAndGloryApp extends AnalyticsApplication
{
  /** Feature key for InApp Purchases */
  public static final String FEATURE_INAPP_PURCHASE = "inapp.purchase";

  /** Feature key for "Buy now!" entry */
  public static final String FEATURE_BUY_NOW = "buy.now";

  /** URL key in "Buy now!" collection  */
  public static final String BUY_NOW_KEY_URL = "url";

  /** Feature key for AdMob teaser */
  public static final String FEATURE_ADMOB = "admob";

  /** Features key for website teaser */
  public static final String FEATURE_KEY_TEASER = "teaser";

  /** Feature key for more games */
  public static final String FEATURE_MOREGAMES = "moregames";

  /** Key for more-games image URL */
  public static final String MOREGAMES_KEY_IMAGE = "image";

  /** Key for more-games target URL */
  public static final String MOREGAMES_KEY_URL = "url";

  /** Key for linklist (array of more-games entries)*/
  public static final String MOREGAMES_KEY_LINKLIST = "linklist";

  /** Feature key for Google Analytics*/
  public static final String FEATURE_ANALYTICS = "google.analytics";
  
  /** Feature key for facebook */
  public static final String FEATURE_FACEBOOK = "facebook";
  
  /** Feature key for Twitter */
  public static final String FEATURE_TWITTER = "twitter";

  /**
   * Config key for the AdMob publisher id, read from the "admob" feature entry.
   */
  public static final String ADMOB_KEY_PUBLISHER = "publisher.id";

  public static final String TAG = "GnG";

  /** singleton instance */
  private static GunsAndGloryApp instance;

  /**
   * Global flag with no writer in this class.
   */
  public static boolean launched = false;
  
  /** Does the current device run on TV ?*/
  public static boolean isTV = false;

  public static float screenDensity;
  
  /**
   * Defaults to 1.0, meaning no extra scaling until something else sets it.
   */
  public static float customScale = 1.0f;
  
  /**
   * Set in onCreate only for devices whose name starts with "R800" and whose maker is "Sony
   * Ericsson".
   */
  public static boolean hasPSXKeys = false;

  /** array containing the high scores*/
  public int[] mHighscore;

  /** array containing the names of the high scores*/
  public String[] mHighscoreNames;

  /**
   * Cached screen size shared by all instances; 0 means not measured yet.
   */
  private static int screenWidht;
  private static int screenHeight;


  /** dictionary with game config (from asset) */
  private NSDictionary gameConfig;

  /** bitmap manager */
  private BitmapManager bmpCache;

  /**
   * constructor
   */
  public GunsAndGloryApp()
  {
    super();
    // The singleton is published in the constructor, so getApplication() works before onCreate()
    // runs.
    instance = this;
    this.bmpCache = BitmapManager.sharedInstance();
  }

  /**
   * check if we are running on a tv
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    // Reset on each onCreate so a flag from an earlier process state cannot linger.
    hasPSXKeys = false;
    // Any exception here skips the rest of the block, leaving isTV and the analytics setup as they
    // were. setupConfig() still runs below because it sits outside the try.
    try
    {
      // check for PSX keys!
      if(Build.DEVICE.startsWith("R800") && Build.MANUFACTURER.equals("Sony Ericsson"))
      {
        hasPSXKeys = true;
      }
      
      UiModeManager ui = (UiModeManager)this.getSystemService(Activity.UI_MODE_SERVICE);
      if(ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) 
      {
        Log.d(TAG, "Running on a TV Device");
        isTV = true;      
      }
      else
      {
        Log.d(TAG, "Running on a non-TV Device");
        isTV = false;
      }

      Initialize("UA-00000000-0");
    }
    catch(Exception e)
    {
      //do nothing
    }

    // Loads the asset config. The getters retry this if it left gameConfig null.
    setupConfig();
  }

  /**
   * save screen dimensions for later use (static)
   * @return screen-width in pixels
   */
  public int getScreenWidth(Activity caller)
  {
    // Measured once, from the first Activity passed in. Later calls return the cached value until
    // setScreenDimens overwrites it.
    if(screenWidht == 0)
    {
      DisplayMetrics dm = new DisplayMetrics();

      caller.getWindowManager().getDefaultDisplay().getMetrics(dm);

      screenWidht = dm.widthPixels;
    }

    return screenWidht;
  }

  /**
   * save screen dimensions for later use (static)
   * @return screen-height in pixels
   */
  public int getScreenHeight(Activity caller)
  {
    if(screenHeight == 0)
    {
      DisplayMetrics dm = new DisplayMetrics();

      caller.getWindowManager().getDefaultDisplay().getMetrics(dm);

      screenHeight = dm.heightPixels;
    }

    return screenHeight;
  }


  /**
   * Overrides both cached dimensions. Passing 0 makes the next getter measure again from its
   * caller.
   */
  public void setScreenDimens(int width, int height)
  {
    screenWidht = width;
    screenHeight = height;
  }


  /**
   * initialize config data
   */
  private void setupConfig()
  {
    this.gameConfig = NSDictionary.dictionaryWithAsset(this, "config.plist");
  }

  /**
   * get link/URL for buy-now dialog
   */
  public String getBuyConfig()
  {
    // Lazy retry in case loading the config in onCreate produced null.
    if(this.gameConfig == null)
    {
      setupConfig();
    }

    if(this.gameConfig != null)
    {
      NSDictionary featureBuyNow = (NSDictionary) this.gameConfig.objectForKey(FEATURE_BUY_NOW);

      if(featureBuyNow != null)
      {
        return featureBuyNow.getStringValue(BUY_NOW_KEY_URL);
      }
    }

    // Null when the config or the "buy.now" entry is missing. The url value itself may also be
    // null.
    return null;
  }

  /**
   * get list of entries for more-games dialog
   */
  public ArrayList<NSDictionary> getMoreGamesEntries()
  {
    if(this.gameConfig == null)
    {
      setupConfig();
    }

    if(this.gameConfig != null)
    {
      NSDictionary featureMoreGames = (NSDictionary) this.gameConfig.objectForKey(FEATURE_MOREGAMES);

      if(featureMoreGames != null)
      {
        // Unchecked cast: the "linklist" value must be a list of dictionaries, or using an element
        // fails later with a ClassCastException.
        return (ArrayList<NSDictionary>) featureMoreGames.objectForKey(MOREGAMES_KEY_LINKLIST);
      }
    }

    return null;
  }

  /**
   * get feature-entry for given feature-key.
   */
  public NSDictionary getFeature(String featureKey)
  {
    if(this.gameConfig == null)
    {
      setupConfig();
    }

    if(this.gameConfig != null)
    {
      return (NSDictionary) this.gameConfig.objectForKey(featureKey);
    }

    return null;
  }

  public static GunsAndGloryApp getApplication()
  {
    return instance;
  }


  /**
   * Allocates 61 slots filled with empty strings, then loads saved scores. level must be 0..60, or
   * an ArrayIndexOutOfBoundsException is thrown.
   */
  public String getHighscoreNames(int level)
  {
    if(mHighscoreNames == null)
    {
      mHighscoreNames = new String[61];
      for(int i =0; i < 61; i++)
        mHighscoreNames[i] = new String();

      // Called after the array exists, so the loader can fill mHighscoreNames in place.
      SaveGame.loadHighscore();
    }

    return mHighscoreNames[level];
  }

  public void setHighscoreNames(int level, String highscoreName)
  {
    if(mHighscoreNames == null)
    {
      mHighscoreNames = new String[61];
      for(int i =0; i < 61; i++)
        mHighscoreNames[i] = new String();

      SaveGame.loadHighscore();
    }

    mHighscoreNames[level] = highscoreName;
  }

  public int getHighscore(int level)
  {
    if(mHighscore == null)
    {
      mHighscore = new int[61];
      // The array is assigned before loading so the loader can write into it. Unloaded levels stay
      // at 0.
      SaveGame.loadHighscore();
    }

    return mHighscore[level];
  }

  public void setHighscore(int level, int highscore)
  {
    if(mHighscore == null)
    {
      mHighscore = new int[61];
      SaveGame.loadHighscore();
    }

    mHighscore[level] = highscore;
  }
}
