/*
 * Shows the level selection screen for the current level pack, with one button per level that is
 * marked by whether the profile has unlocked it. Tapping a button stores the level in LevelPack
 * and then opens either a level overview dialog or a locked-level dialog. The overview dialog
 * reads that stored level to fill in the name, description, image, minimap preview and highscore,
 * and its play button starts GameScreenActivity. The dialogs are removed rather than dismissed, so
 * each showing goes through onCreateDialog and then onPrepareDialog again. Purchase requests for
 * unlocking everything go through GameActivity's billing service.
 */
package com.hg.gunsandglory;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.hg.gunsandglory.datastorage.BackgroundMap;
import com.hg.gunsandglory.datastorage.BasicMap;
import com.hg.gunsandglory.datastorage.UserProfile;
import com.hg.gunsandglory.game.CustomDialog;
import com.hg.gunsandglory.game.Sound;
import com.hg.gunsandglory.levelpacks.LevelPack;
import com.hg.gunsandglory.widget.ImageTextView;
import com.hg.gunsandglory.widget.LevelSelectionButton;
import com.hg.gunsandglory.widget.PsxImageButton;

import java.lang.reflect.Field;

import jp.ixrono.gunsandglory.gp.R;

/**
 * In this GUI you can choose which level to play
 * 
 */
public class LevelSelectionScreenActivity extends BaseActivity {

  /**
   * Single bitmap reused by every minimap preview; generatePreviewMinimap overwrites it on each
   * call, so a view still showing an earlier preview will show the new one.
   */
  private Bitmap minimapCache;

  /**
   * The ID of the dialog that shows the level overview screen
   */
  public static final int DIALOG_ID_LEVEL_OVERVIEW = 0;
  /**
   * The ID of the dialog used if the user clicks an unavailable (locked) level and doesn't have the "buy" option
   */
  public static final int DIALOG_ID_LEVEL_LOCKED = 1;
  /**
   * The ID of the dialog used if the user clicks a level and has the "buy" option
   */
  public static final int DIALOG_ID_LEVEL_LOCKED_BUY = 2;
  /**
   * The ID of the dialog used to unlock the complete level pack
   */
  public static final int DIALOG_ID_BUY_EVERYTHING_QUESTION = 3;

  private String mTrackingName;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set the content view and show the unlock button if it can be bought
    setContentView(LevelPack.getLevelSelectionLayout());
    
    // The unlock button is shown only when in-app billing works and the profile has not already
    // unlocked everything.
    if (GameActivity.getInstance().isInAppBillingSupported() && 
        !UserProfile.getCurrentProfile().isEverythingUnlocked()) {
      View v = findViewById(R.id.map_button_buy_unlock);
      if (v!=null) {
        v.setVisibility(View.VISIBLE); // must be invisible in layout xml
      }
    }

    // Setup the buttons
    setupButtons();

    // Page name sent to GameActivity's tracking each time the screen starts.
    mTrackingName = "menu/levelselection";
  }

  @Override
  protected void onStart() {
    super.onStart();
    
    // Both calls are in onStart, so the music and the page view are set again each time the screen
    // becomes visible, not only on creation.
    Sound.setBackgroundLoop(R.raw.music_maintheme);
    GameActivity.getInstance().trackPageView(mTrackingName, true);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (minimapCache != null) {
      minimapCache = null;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back and game-pad button 10 return to map selection, and X or Y open the buy-everything
    // question; these keys return true as handled, and all other keys go to the default handling.
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
      case KeyEvent.KEYCODE_BUTTON_10:
      {
        onBack();
      }
      break;
      
      case KeyEvent.KEYCODE_BUTTON_X:
      case KeyEvent.KEYCODE_BUTTON_Y:
      {
        onBuyUnlockPack(null);
      }
      break;
      
      default:
      {
        return super.onKeyDown(keyCode, event);
      }
    }
    return true;
  }

  /**
   * Updates the level buttons to show which levels are available / locked
   */
  private void setupButtons() {
    // Now setup the specific buttons depending on the available levels
    int levelsAvailable = UserProfile.getCurrentProfile().getAvailableLevels(LevelPack.getStateCode());
    // Relies on the level button ids being consecutive from map_button_level_1. The flag is true
    // for buttons whose 1-based number is greater than the available count; with 3 levels
    // available, buttons 1 to 3 get false and buttons 4 and up get true.
    for (int i = 0; i < UserProfile.LEVELS_PER_STATE; i++) {
      ((LevelSelectionButton) findViewById(R.id.map_button_level_1 + i)).setStatus(levelsAvailable < (i + 1));
    }
  }

  @Override
  public Dialog onCreateDialog(int dialogID) {
    
    // An unknown id falls through the switch and returns null.
    CustomDialog d = null;
    switch (dialogID) {
      case DIALOG_ID_LEVEL_OVERVIEW:
        // The two strings match the names of this class's public callbacks onDialogOk and
        // onDialogCancel. The overview dialog gets its listeners in onPrepareDialog instead, after
        // its own play and cancel handlers are set.
        d = new CustomDialog(this, R.style.Theme_GunsAndGloryLevelOverviewDialog, dialogID, "onDialogOk", "onDialogCancel");
        d.setContentView(R.layout.dialog_level_overview);
        break;
  
      case DIALOG_ID_LEVEL_LOCKED: //no support for IAP
        d = new CustomDialog(this, R.style.Theme_GunsAndGloryDialog, dialogID, "onDialogOk", "onDialogCancel");
        d.setContentView(R.layout.dialog_notification);
        d.setDefaultListeners();
        break;
      
      case DIALOG_ID_LEVEL_LOCKED_BUY: //IAP
        d = new CustomDialog(this, R.style.Theme_GunsAndGloryDialog, dialogID, "onDialogOk", "onDialogCancel");
        d.setContentView(R.layout.dialog_inapp_question_large);
        ((PsxImageButton) (d).findViewById(R.id.dialog_cancel)).setVisibility(View.VISIBLE);
        d.setDefaultListeners();
        break;
      
      case DIALOG_ID_BUY_EVERYTHING_QUESTION: //IAP
        d = new CustomDialog(this, R.style.Theme_GunsAndGloryDialog, dialogID, "onDialogOk", "onDialogCancel");
        d.setContentView(R.layout.dialog_inapp_question_large);
        d.setDefaultListeners();
    }
    return d;
  }
  
  @Override
  public void onPrepareDialog(final int dialogId, final Dialog d) {
    super.onPrepareDialog(dialogId, d);
    
    // Runs on every showing, because each dialog is removed after use and is rebuilt by
    // onCreateDialog before this method is called again.
    GameActivity.ignoreFocusLost();
    
    switch (dialogId) {
      
      case DIALOG_ID_BUY_EVERYTHING_QUESTION:
        // use string id directly for now
        ((TextView) d.findViewById(R.id.question_dialog_text)).setText(R.string.T_IAP_UNLOCK_STATE);
        break;
      
      case DIALOG_ID_LEVEL_LOCKED_BUY:
        // use string id directly for now
        ((TextView) d.findViewById(R.id.question_dialog_text)).setText(R.string.T_IAP_UNLOCK_LEVEL);
        break;
      
      case DIALOG_ID_LEVEL_LOCKED:
        // use string id directly for now
        ((TextView) d.findViewById(R.id.question_dialog_text)).setText(R.string.T_LEVEL_LOCKED);
        break;
      
      case DIALOG_ID_LEVEL_OVERVIEW:
      {
        ((ImageTextView) d.findViewById(R.id.level_overview_dialog_highscore_image_text)).setBitmapSize(
            (int) this.getResources().getDimension(R.dimen.level_overview_dialog_highscore_text_width),
            (int) this.getResources().getDimension(R.dimen.level_overview_dialog_highscore_text_height));
        // The play button clears itself as a listener before the animation starts, so a second tap
        // cannot start the game twice. The dialog is removed and the game screen opened only in
        // onAnimationEnd, after the scale animation finishes.
        d.findViewById(R.id.level_overview_dialog_play_button).setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {

            d.findViewById(R.id.dialog_root_view).clearAnimation();

            Sound.playSound(R.raw.sound_wood_button);

            // Sets the save game status for the current state code to 0 before the game screen is
            // started.
            UserProfile.getCurrentProfile().setSaveGameStatus(LevelPack.getStateCode(), 0);
            Animation trans = AnimationUtils.loadAnimation(d.getContext().getApplicationContext(),
                jp.telteza.R.anim.scale_up);
            trans.setAnimationListener(new Animation.AnimationListener() {
              public void onAnimationStart(Animation animation) {
              }
              
              public void onAnimationRepeat(Animation animation) {
              }
              
              public void onAnimationEnd(Animation animation) {
                removeDialog(DIALOG_ID_LEVEL_OVERVIEW);
                Intent startGame = new Intent(LevelSelectionScreenActivity.this, GameScreenActivity.class);
                GameActivity.switchActivity(startGame);
              }
            });
            d.findViewById(R.id.dialog_root_view).setAnimation(trans);
            d.findViewById(R.id.level_overview_dialog_play_button).setOnClickListener(null);
            trans.startNow();
          }
        });
        // Cancel follows the same pattern as play: it detaches its own listener, animates, and
        // removes the dialog only when the animation ends.
        d.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {
            Sound.playSound(R.raw.sound_wood_button);
            Animation trans = AnimationUtils.loadAnimation(d.getContext().getApplicationContext(),
                jp.telteza.R.anim.scale_up);
            d.findViewById(R.id.dialog_root_view).clearAnimation();
            d.findViewById(R.id.dialog_root_view).setAnimation(trans);
            d.findViewById(R.id.dialog_cancel).setOnClickListener(null);
            trans.setAnimationListener(new Animation.AnimationListener() {
              public void onAnimationStart(Animation animation) {
              }
              
              public void onAnimationRepeat(Animation animation) {
              }
              
              public void onAnimationEnd(Animation animation) {
                removeDialog(DIALOG_ID_LEVEL_OVERVIEW);
              }
            });
            trans.startNow();
          }
        });
        ((CustomDialog) d).setDefaultListeners();
        // The texts and images are filled in last, using the level that onLevelSelected stored in
        // LevelPack.
        setupLevelOverviewDialog(d);
      }
      break;
    }
    
    // Every CustomDialog fades in, whichever id it has.
    if (d instanceof CustomDialog) {
      ((CustomDialog)d).startFadeInAnimation();
    }
  }

  private void setupLevelOverviewDialog(Dialog d) {
    GunsAndGloryApp app = GunsAndGloryApp.getApplication();
    // requestedLevel is 1-based, and levelIndex is the same level counted from 0.
    int requestedLevel = LevelPack.getLevel(false);
    int levelIndex = requestedLevel - 1;
    // Get level info and images
    try {
      String level;
      // conditional required since level names from >10 are off by three
      if (requestedLevel < 10) {
        // Builds the resource name suffix. Levels 1 to 9 get a leading zero ("01" to "09"), level
        // 10 stays "10", and higher levels are shifted, so level 11 looks up "14".
        level = "0" + requestedLevel;
      }
      else {
        if (requestedLevel == 10) {
          level = "" + requestedLevel;
        }
        else {
          level = "" + (requestedLevel + 3);
        }
      }
      
      // The string ids are found by reflection on R.string. If no field has that name, the
      // exception is printed and the heading and description keep whatever text they had before.
      Field f = R.string.class.getField("T_LEVEL_NAME_" + level);
      ((TextView) d.findViewById(R.id.level_overview_dialog_heading_text)).setText(f.getInt(null));

      f = R.string.class.getField("T_LEVEL_INFO_" + level);
      ((TextView) d.findViewById(R.id.level_overview_dialog_level_description_text)).setText(f.getInt(null));

    } catch (SecurityException e1) {
      e1.printStackTrace();
    } catch (NoSuchFieldException e1) {
      e1.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    ImageView bg = (ImageView) d.findViewById(R.id.level_overview_dialog_level_image);
    
    if (bg != null) {
      // Relies on each level's image id following the first level image id in sequence; the modulo
      // wraps levelIndex into one state's range of LEVELS_PER_STATE images.
      Drawable bgDrawable = this.getResources().getDrawable(LevelPack.getFirstLevelImage() + (levelIndex % UserProfile.LEVELS_PER_STATE));
      // mutate gives this drawable its own state, so clearing the color filter does not change
      // other users of the same image resource.
      bgDrawable.mutate();
      bgDrawable.setColorFilter(null);
      bg.setBackgroundDrawable(bgDrawable);
    }

    ((ImageView) d.findViewById(R.id.level_overview_dialog_minimap_preview)).setImageBitmap(this
        .generatePreviewMinimap(requestedLevel));
    
    d.findViewById(R.id.level_overview_dialog_highscore_image).setBackgroundResource(R.drawable.gng_highscore_1_wanted);

    // Only a positive highscore shows the wanted poster, the name and the amount; otherwise all
    // three are hidden and the no-highscore text is shown in their place.
    if (app.getHighscore(requestedLevel) > 0) {
      d.findViewById(R.id.level_overview_dialog_highscore_image).setVisibility(View.VISIBLE);
      d.findViewById(R.id.level_overview_dialog_highscore_image_text).setVisibility(View.VISIBLE);
      d.findViewById(R.id.level_overview_dialog_highscore_name_text).setVisibility(View.VISIBLE);
      ((TextView) d.findViewById(R.id.level_overview_dialog_highscore_name_text)).setText(app
          .getHighscoreNames(requestedLevel));
      ((ImageTextView) d.findViewById(R.id.level_overview_dialog_highscore_image_text)).setNumber("$ "
          + app.getHighscore(requestedLevel));
      d.findViewById(R.id.level_overview_dialog_no_highscore_text).setVisibility(View.GONE);
    }
    else {
      d.findViewById(R.id.level_overview_dialog_highscore_image).setVisibility(View.GONE);
      d.findViewById(R.id.level_overview_dialog_highscore_name_text).setVisibility(View.GONE);
      d.findViewById(R.id.level_overview_dialog_highscore_image_text).setVisibility(View.GONE);
      d.findViewById(R.id.level_overview_dialog_no_highscore_text).setVisibility(View.VISIBLE);
    }
  }
  
  public void onDialogCancel(int dialogId, boolean wasBackButton) {
    // Removing the dialog rather than dismissing it means the next showDialog builds a fresh one.
    removeDialog(dialogId);
  }

  public void onDialogOk(View v, int clickedId) {
    switch (clickedId) {
      
        // Both buy questions request the same "unlock_all" purchase. The dialog is removed whether
        // or not billing is supported.
        case DIALOG_ID_LEVEL_LOCKED_BUY:
        {
          if (GameActivity.getInstance().isInAppBillingSupported()) {
           GameActivity.getInstance().getBillingService().requestPurchase("unlock_all", "fromlevellock");
          }
          removeDialog(clickedId);
        }
        break;
      
        case DIALOG_ID_BUY_EVERYTHING_QUESTION:
        {
         if (GameActivity.getInstance().isInAppBillingSupported()) {
           GameActivity.getInstance().getBillingService().requestPurchase("unlock_all", "fromlevellock");
         }
         removeDialog(clickedId);
        }
        break;

      default:
      {
        removeDialog(clickedId);
      }
    }
  }

  public void onLeftButtonClick(View v) {
    Sound.playSound(R.raw.sound_wood_button);
    this.onBack();
  }
  
  public void onLevelSelected(View v) {
    Sound.playSound(R.raw.sound_wood_button);

    // The button's tag must be a numeric string, because Integer.parseInt throws on anything else.
    int levelID = Integer.parseInt((String) v.getTag());
    // The level is stored before any dialog is shown, because setupLevelOverviewDialog reads it
    // back from LevelPack.
    LevelPack.setLevel(levelID);

    // A locked level offers a purchase only when billing is supported; otherwise it shows a plain
    // notice.
    if (!UserProfile.getCurrentProfile().isLevelAvailable(LevelPack.getStateCode(), levelID)) {
      if (GameActivity.getInstance().isInAppBillingSupported()) {
        showDialog(DIALOG_ID_LEVEL_LOCKED_BUY);
      }
      else {
        showDialog(DIALOG_ID_LEVEL_LOCKED);
      }
    }
    else {
      showDialog(DIALOG_ID_LEVEL_OVERVIEW);
    }
  }
  
  private void onBack() {
    GameActivity.switchActivity(MapSelectionActivity.class);
  }

  /**
   * Generate a preview minimap
   */
  private Bitmap generatePreviewMinimap(int level) {
    // Canvas size comes from dimension resources, so it is the same for every level.
    int canvasWidth = (int) this.getResources().getDimension(R.dimen.gs_mini_map_width);
    int canvasHeight = (int) this.getResources().getDimension(R.dimen.gs_mini_map_height);

    if (minimapCache == null) {
      minimapCache = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_4444);
    }
    // Clears the reused bitmap to fully transparent, so tiles from the previous preview do not
    // show through.
    minimapCache.eraseColor(0);

    int canyonColor = getResources().getColor(R.color.MINI_MAP_CANYON);
    int desertColor = getResources().getColor(R.color.MINI_MAP_UNIT_DESERT);
    int waterColor = getResources().getColor(R.color.MINI_MAP_UNIT_WATER);
    int iceColor = getResources().getColor(R.color.MINI_MAP_ICE);
    int streetColor = getResources().getColor(R.color.MINI_MAP_UNIT_STREET);
    int unitColor = getResources().getColor(R.color.MINI_MAP_UNIT);
    int unitActiveColor = getResources().getColor(R.color.MINI_MAP_UNIT_ACTIVE);

    // Loads the level's map data, which supplies the background tiles, the street layer and the
    // mapData grid of objects.
    BasicMap map = new BasicMap(level);
    BackgroundMap bgm = new BackgroundMap(map);

    Canvas canvas = new Canvas(minimapCache);

    // The square cell size fits the map into both canvas dimensions. Example: with a 120x80 canvas
    // and a 40x20 map, height gives floor(80/20)=4 and width gives floor(120/40)=3, so pixelSize
    // is 3. The map then fills 120x60 pixels and is centred with offsetX 0 and offsetY 10.
    int tempPixelSize = (int) Math.max(Math.floor((float) canvasHeight / bgm.getHeight()), 1);
    int pixelSize = Math.min((int) Math.floor((float) canvasWidth / bgm.getWidth()), tempPixelSize);
    int offsetX = (canvasWidth - bgm.getWidth() * pixelSize) / 2;
    int offsetY = (canvasHeight - bgm.getHeight() * pixelSize) / 2;
    int mapWidth = bgm.width;
    int mapHeight = bgm.height;

    Paint paint = new Paint();
    for (int x = 0; x < mapWidth; x++) {
      for (int y = 0; y < mapHeight; y++) {
        //get tile color
        int tileID = bgm.getBackground(x, y);
        //default color
        paint.setColor(0x99DBBEA4);

        // The checks later in the loop override earlier ones. The tile-range color is applied
        // first, a street replaces it, an object value in 96 to 101 replaces that, and 102 or 104
        // to 110 wins last.
        if ((tileID == 0 || (tileID >= 17 && tileID <= 35)))
          paint.setColor(desertColor);
        else if ((tileID >= 48 && tileID < 96))
          paint.setColor(canyonColor);
        else if (((tileID > 96 && tileID < 128) || (tileID >= 160 && tileID <= 164)))
          paint.setColor(iceColor);
        else if (tileID == 96)
          paint.setColor(waterColor);

        //get obstacle color, draw street if it is a street
        if ((bgm.getStreet(x, y)) > 0) {
          paint.setColor(streetColor);
        }

        // Draw units/ruins, we don't really need to differentiate inactive/shadow units form the buildings depending on whether or not they're "energized"
        if (map.mapData[x][y] >= 96 && map.mapData[x][y] <= 101) {
          paint.setColor(unitColor);
        }

        // draw player units and player ruins
        if ((map.mapData[x][y] >= 104 && map.mapData[x][y] <= 110) || (map.mapData[x][y] == 102)) {
          paint.setColor(unitActiveColor);
        }

        // draw rect
        canvas.drawRect(x * pixelSize + offsetX, y * pixelSize + offsetY, x * pixelSize + offsetX + pixelSize, y
            * pixelSize + offsetY + pixelSize, paint);
      }
    }

    // draw overall border around map
    paint.setColor(0xFF000000);
    // Stroke style draws only the outline. The rectangle starts one pixel outside the map's
    // top-left corner so the border frames the cells.
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawRect(offsetX - 1, offsetY - 1, (mapWidth * pixelSize) + offsetX, (mapHeight * pixelSize) + offsetY, paint);

    // The cached bitmap is returned itself, not a copy.
    return minimapCache;
  }

  /**
   * The button to buy the unlock pack
   * 
   * @param v unused
   */
  public void onBuyUnlockPack(View v) {
    // The view argument is ignored, so the key handler can call this with null.
    showDialog(DIALOG_ID_BUY_EVERYTHING_QUESTION);
  }

}
