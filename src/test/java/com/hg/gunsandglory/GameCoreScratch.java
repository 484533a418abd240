package com.hg.gunsandglory;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.hg.gunsandglory.datastorage.UserProfile;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.game.Playfield;
import com.hg.gunsandglory.gamelogic.GameObjectEnemy;
import com.hg.gunsandglory.harness.GameHarness;
import com.hg.gunsandglory.harness.ShadowGameSurfaceView;
import com.hg.gunsandglory.harness.ShadowRealActivityGroup;
import com.hg.gunsandglory.harness.ShadowSandboxAuthority;
import com.hg.gunsandglory.levelpacks.LevelPack;
import com.hg.gunsandglory.units.GameObjectUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import jp.ixrono.gunsandglory.gp.R;

/** H5 scratch: runs levels under the harness. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = {ShadowSandboxAuthority.class,
    ShadowRealActivityGroup.class, ShadowGameSurfaceView.class})
public class GameCoreScratch {
  static void log(String s) { System.out.println("H5: " + s); }

  static Dialog latest() { return ShadowDialog.getLatestDialog(); }

  static boolean showing() { return latest() != null && latest().isShowing(); }

  static void shot(String name) throws Exception {
    GameHarness.run(400);
    ShadowGameSurfaceView.BitmapHolder h = GameHarness.holderOf(Playfield.instance);
    Bitmap out = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(out);
    if (h.lastFrame != null) c.drawBitmap(h.lastFrame, 0, 0, null);
    android.view.ViewGroup root = (android.view.ViewGroup) GameScreenActivity.instance.findViewById(R.id.game_screen);
    for (int i = 0; i < root.getChildCount(); i++) {
      View v = root.getChildAt(i);
      if (v instanceof Playfield || v.getVisibility() != View.VISIBLE) continue;
      c.save();
      c.translate(v.getLeft(), v.getTop());
      v.draw(c);
      c.restore();
    }
    if (showing() && !(GameHarness.current() instanceof GameScreenActivity && !GameScreenActivity.displayDialog)) {
      View d = latest().getWindow().getDecorView();
      View r = latest().findViewById(R.id.dialog_root_view);
      if (r != null && r.getAnimation() instanceof android.view.animation.TranslateAnimation && !r.getAnimation().getFillAfter()) r.clearAnimation();
      log("dialog decor " + d.getWidth() + "x" + d.getHeight());
      c.save();
      c.translate((out.getWidth() - d.getWidth()) / 2f, (out.getHeight() - d.getHeight()) / 2f);
      d.draw(c);
      c.restore();
    }
    GameHarness.writePng(out, new File("/tmp/h5/" + name + ".png"));
  }

  static void status(String what) {
    log(what + ": lives " + GunsAndGloryThread.lives + " cash " + GunsAndGloryThread.cash + " made " + GunsAndGloryThread.cashMade
        + " wave " + GunsAndGloryThread.wave + "/" + GunsAndGloryThread.maxWave + " level " + LevelPack.getLevel(false)
        + " enemies " + GunsAndGloryThread.gom.getEnemies().size() + " kills " + java.util.Arrays.toString(GunsAndGloryThread.ed.enemyKillList)
        + " dialog " + (showing() ? latest().getClass().getSimpleName() : "-"));
  }

  static void click(int id) {
    View v = latest().findViewById(id);
    try {
      java.lang.reflect.Field f = com.hg.gunsandglory.game.CustomDialog.class.getDeclaredField("isAnimating");
      f.setAccessible(true);
      java.lang.reflect.Field g = com.hg.gunsandglory.game.CustomDialog.class.getDeclaredField("mDisposed");
      g.setAccessible(true);
      log("dialog " + latest().getClass().getSimpleName() + " animating " + f.get(latest()) + " disposed " + g.get(latest())
          + " anim " + latest().findViewById(R.id.dialog_root_view).getAnimation());
      // a device draws the dialog, which ends its fade-in; Robolectric does not draw dialog windows
      f.set(latest(), false);
    } catch (Exception e) { log("refl " + e); }
    log("click " + v + " visible " + (v.getVisibility() == View.VISIBLE));
    v.performClick();
    GameHarness.run(1200);
  }

  static void openLevel(int level) {
    LevelPack.setStateCode((level - 1) / 10);
    LevelPack.setLevel(level);
    UserProfile.getCurrentProfile().setSaveGameStatus((level - 1) / 10, 0);
    GameActivity.switchActivity(GameScreenActivity.class);
    GameHarness.runUntil(() -> GameHarness.current() instanceof GameScreenActivity, 10000);
    GameHarness.holderOf(Playfield.instance).create(800, 480);
  }

  static void chooseMedium() throws Exception {
    GameHarness.runUntil(() -> showing(), 10000);
    status("difficulty shown " + GunsAndGloryThread.mWaitStartLevel);
    shot(LevelPack.getLevel(false) + "-1-difficulty");
    click(R.id.dialog_btn_difficulty_medium);
    GameHarness.runUntil(() -> !GunsAndGloryThread.mWaitStartLevel && showing(), 10000);
    shot(LevelPack.getLevel(false) + "-2-wavemsg");
    click(R.id.dialog_ok);
  }

  /** Robolectric's input method always answers that it hid the keyboard, so OK never gets past it: call the handler. */
  static void enterName() throws Exception {
    shot(LevelPack.getLevel(false) + "-name");
    ((android.widget.EditText) latest().findViewById(R.id.dialog_new_highscore_name_edit_text)).setText("Sheriff H5");
    GameScreenActivity.instance.onDialogOk(latest().findViewById(R.id.dialog_ok), GameScreenActivity.DIALOG_ID_NEW_HIGHSCORE);
    GameHarness.run(2000);
  }

  static void touch(float x, float y) {
    long t = android.os.SystemClock.uptimeMillis();
    GameActivity.getInstance().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
    GameActivity.getInstance().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    GameHarness.run(300);
  }

  static void touchDrag(float x0, float y0, float x1, float y1) {
    long t = android.os.SystemClock.uptimeMillis();
    GameActivity.getInstance().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
    for (int i = 1; i <= 5; i++) {
      GameActivity.getInstance().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE,
          x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
    }
    GameActivity.getInstance().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 150, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
    GameHarness.run(500);
  }

  static void key(int code) {
    log("key to " + GameHarness.current() + " dispatch " + GameActivity.getInstance().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code)));
    GameActivity.getInstance().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
    GameActivity.getInstance().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
    GameHarness.run(200);
  }

  static int streetInRange(GameObjectUnit u) {
    int range = u.getGameDesignData()[u.upgradeLevel][4];
    int n = 0;
    for (int x = 0; x < GunsAndGloryThread.bgm.width; x++)
      for (int y = 0; y < GunsAndGloryThread.bgm.height; y++) {
        long dx = x * 7680 + 3840 - u.fineX, dy = y * 7680 + 3840 - u.fineY;
        if (GunsAndGloryThread.bgm.getStreet(x, y) > 0 && dx * dx + dy * dy <= (long) range * range) n++;
      }
    return n;
  }

  /** Plays like a user who hires and upgrades what cash allows and calls every wave at once. */
  static void play(long ms, boolean bot) {
    long end = System.currentTimeMillis() + ms;
    int tick = 0;
    while (System.currentTimeMillis() < end && GunsAndGloryThread.lives > 0 && !GunsAndGloryThread.wm.isLevelCleared()) {
      GameHarness.run(1000);
      if (!bot) continue;
      if (Boolean.parseBoolean(System.getProperty("h5accel", "true"))) GameScreenActivity.instance.onCountDownButtonClick(null);
      synchronized (Playfield.mThread) {
        java.util.List<GameObjectUnit> units = new java.util.ArrayList<>(GunsAndGloryThread.gom.getUnits());
        units.sort((a, b) -> streetInRange(b) - streetInRange(a));
        for (GameObjectUnit u : units) {
          if (!u.isHired() && u.unitType < 40 && streetInRange(u) > 0) {
            if (GunsAndGloryThread.cash >= u.costs) { u.hire(); log("hired " + u.unitType + " at " + u.fineX / 7680 + "," + u.fineY / 7680 + " street " + streetInRange(u)); }
            break;
          }
        }
        for (GameObjectUnit u : units) {
          if (u.isUpgradePossible(GunsAndGloryThread.maxUpgrades) && GunsAndGloryThread.cash >= u.getPriceForUpgrade() + 150) {
            u.upgradeUnit();
            GunsAndGloryThread.cash -= u.costs;
          }
        }
      }
      if (++tick % 20 == 0) status("t" + tick);
    }
    status("played");
  }

  @Test
  public void allMaps() {
    if (!Boolean.getBoolean("h5maps")) return;
    GameHarness.startGame(MainMenuScreenActivity.class);
    for (int level = 1; level <= 60; level++) {
      com.hg.gunsandglory.datastorage.BasicMap map = new com.hg.gunsandglory.datastorage.BasicMap(level);
      com.hg.gunsandglory.datastorage.BackgroundMap bgm = new com.hg.gunsandglory.datastorage.BackgroundMap(map);
      com.hg.gunsandglory.gamelogic.EnemyDirector ed = new com.hg.gunsandglory.gamelogic.EnemyDirector();
      ed.setStreets(bgm);
      int units = 0, hired = 0;
      for (int x = 0; x < map.width; x++) for (int y = 0; y < map.height; y++) {
        GameObjectUnit u = GameObjectUnit.createFromMapCode(map.mapData[x][y], x, y);
        if (u != null) { units++; if (u.isHired()) hired++; }
      }
      StringBuilder sb = new StringBuilder();
      for (int st = 0; st < ed.pathX.length; st++) {
        int[] px = ed.pathX[st], py = ed.pathY[st];
        boolean ok = true;
        for (int i = 1; i < px.length; i++) if (Math.abs(px[i] - px[i - 1]) + Math.abs(py[i] - py[i - 1]) != 7680) ok = false;
        sb.append(" street" + st + " len " + px.length + (ok ? "" : " BROKEN") + " from " + px[0] / 7680 + "," + py[0] / 7680 + " to " + px[px.length - 1] / 7680 + "," + py[py.length - 1] / 7680);
      }
      log("level " + level + " " + map.width + "x" + map.height + " units " + units + " hired " + hired + sb
          + " waves " + com.hg.gunsandglory.datastorage.GameDesignData.waveData[level - 1].length);
    }
  }

  @Test
  public void playLevel() throws Exception {
    if (Boolean.getBoolean("h5maps")) return;
    org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream("/tmp/h5/logcat.txt"));
    GameHarness.startGame(MainMenuScreenActivity.class);
    int level = Integer.getInteger("h5level", 1);
    String scenario = System.getProperty("h5scenario", "lose");
    openLevel(level);
    chooseMedium();
    GameHarness.run(1000);
    GameScreenActivity.instance.onCountDownButtonClick(null);
    GameHarness.run(4000);
    for (GameObjectEnemy e : GunsAndGloryThread.gom.getEnemies()) log(" enemy type " + e.type + " at " + e.fineX / 7680 + "," + e.fineY / 7680 + " hp " + e.hp);
    shot(level + "-3-bandits");
    if (scenario.equals("lose")) {
      GunsAndGloryThread.lives = 1;
      play(90000, false);
      GameHarness.runUntil(() -> showing(), 5000);
      status("lost");
      shot(level + "-4-lost");
      click(R.id.dialog_ok);
      GameHarness.runUntil(() -> showing(), 5000);
      status("after lost ok");
      shot(level + "-5-after-lost-ok");
      if (latest().findViewById(R.id.dialog_new_highscore_name_edit_text) != null) {
        enterName();
        status("after name");
      }
      shot(level + "-6-after-name");
      log("highscore " + GunsAndGloryApp.getApplication().getHighscore(level) + " '" + GunsAndGloryApp.getApplication().getHighscoreNames(level) + "'");
    } else if (scenario.equals("win")) {
      play(400000, true);
      GameHarness.runUntil(() -> showing(), 5000);
      status("won");
      shot(level + "-4-won");
      if (latest().findViewById(R.id.dialog_final_stats_image) == null) {
        click(R.id.dialog_ok);
        GameHarness.runUntil(() -> showing(), 5000);
        shot(level + "-4b-won-stats");
      }
      click(R.id.dialog_ok);
      GameHarness.run(1500);
      status("after won ok");
      shot(level + "-5-after-won-ok");
      if (showing() && latest().findViewById(R.id.dialog_new_highscore_name_edit_text) != null) {
        enterName();
        status("after name: current " + GameHarness.current().getClass().getSimpleName());
        shot(level + "-6-after-name");
      }
      log("profile finished " + UserProfile.getCurrentProfile().isLevelFinished(LevelPack.getStateCode(), level)
          + " available " + UserProfile.getCurrentProfile().getAvailableLevels(LevelPack.getStateCode())
          + " unlock " + UserProfile.getCurrentProfile().pendingUnlockDialogPeek()
          + " highscore " + GunsAndGloryApp.getApplication().getHighscore(level) + " " + GunsAndGloryApp.getApplication().getHighscoreNames(level));
    } else if (scenario.equals("input")) {
      // a tap on the waiting unit at tile (13, 1): the map is centred, 16 px from the screen's edges
      touch(16 + 13 * 32 + 16, 16 + 32 + 16);
      GameHarness.runUntil(() -> showing() && latest().findViewById(R.id.ask_for_hire_dialog_hire_price_text_value) != null, 5000);
      log("hire dialog " + latest());
      status("tap on unit");
      shot(level + "-4-hire");
      int before = GunsAndGloryThread.cash;
      click(R.id.dialog_ok);
      GameHarness.run(1000);
      status("hired (was " + before + ") selected " + GunsAndGloryThread.selectedUnit + " sign hidden " + GunsAndGloryThread.mUpgradeSignHidden);
      log("dialog after hire: showing " + showing() + " displayDialog " + GameScreenActivity.displayDialog + " " + latest());
      shot(level + "-5-hired");
      // drag the map, then the d-pad cursor and its tap on the pre-hired unit at (9, 1)
      touchDrag(400, 300, 300, 250);
      log("camera after drag " + GunsAndGloryThread.cameraX + "," + GunsAndGloryThread.cameraY + " limits " + GunsAndGloryThread.camMinX + ".." + GunsAndGloryThread.camMaxX);
      for (int k : new int[] {android.view.KeyEvent.KEYCODE_DPAD_LEFT, android.view.KeyEvent.KEYCODE_DPAD_UP}) {
        key(k);
      }
      GameHarness.run(500);
      java.lang.reflect.Field cv = GunsAndGloryThread.class.getDeclaredField("mCursorVisible");
      cv.setAccessible(true);
      log("cursor visible " + cv.get(Playfield.mThread) + " displayDialog " + GameScreenActivity.displayDialog);
      shot(level + "-6-cursor");
    } else if (scenario.equals("save")) {
      play(15000, true);
      status("before leaving");
      for (GameObjectEnemy e : GunsAndGloryThread.gom.getEnemies()) log(" enemy type " + e.type + " at " + e.fineX / 7680 + "," + e.fineY / 7680 + " hp " + e.hp);
      for (GameObjectUnit u : GunsAndGloryThread.gom.getUnits()) if (u.isHired()) log(" unit " + u.unitType + " at " + u.fineX / 7680 + "," + u.fineY / 7680 + " level " + u.upgradeLevel);
      GameScreenActivity.instance.onPauseButtonClick(null);
      GameHarness.runUntil(() -> showing(), 5000);
      click(R.id.ps_close_button);
      GameHarness.runUntil(() -> showing() && latest().findViewById(R.id.question_dialog_text) != null, 5000);
      click(R.id.dialog_ok);
      GameHarness.runUntil(() -> GameHarness.current() instanceof MainMenuScreenActivity, 5000);
      log("left; save status " + UserProfile.getCurrentProfile().getSaveGameStatus(LevelPack.getStateCode()));
      GameActivity.switchActivity(MapSelectionActivity.class);
      GameHarness.run(500);
      LevelPack.setLevel(5);
      GameHarness.current().findViewById(R.id.map_button_00).performClick();
      GameHarness.runUntil(() -> showing() && latest().findViewById(R.id.question_dialog_text) != null, 5000);
      log("continue question; level now " + LevelPack.getLevel(false));
      click(R.id.dialog_ok);
      GameHarness.runUntil(() -> GameHarness.current() instanceof GameScreenActivity, 5000);
      status("continued, before surface");
      for (GameObjectUnit u : GunsAndGloryThread.gom.getUnits()) if (u.isHired()) log(" unit " + u.unitType + " at " + u.fineX / 7680 + "," + u.fineY / 7680 + " level " + u.upgradeLevel);
      GameHarness.holderOf(Playfield.instance).create(800, 480);
      GameHarness.runUntil(() -> showing(), 5000);
      GameHarness.run(2000);
      status("continued");
      for (GameObjectEnemy e : GunsAndGloryThread.gom.getEnemies()) log(" enemy type " + e.type + " at " + e.fineX / 7680 + "," + e.fineY / 7680 + " hp " + e.hp);
      shot(level + "-7-continued");
    } else if (scenario.equals("pause")) {
      // the app goes to the background and comes back: the surface is destroyed and made again
      Playfield.instance.onWindowFocusChanged(false);
      GameHarness.holderOf(Playfield.instance).destroy();
      GameHarness.run(1000);
      status("background, thread alive " + Playfield.mThread.isAlive() + " save " + UserProfile.getCurrentProfile().getSaveGameStatus(0));
      GameHarness.holderOf(Playfield.instance).create(800, 480);
      Playfield.instance.onWindowFocusChanged(true);
      GameHarness.run(1500);
      status("back");
      shot(level + "-3b-back");
      click(R.id.ps_continue_button);
      GameHarness.run(1000);
      status("resumed, displayDialog " + GameScreenActivity.displayDialog);
      // Back key: the pause dialog
      GameActivity.getInstance().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
      GameActivity.getInstance().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
      GameHarness.runUntil(() -> showing(), 5000);
      GameHarness.runUntil(() -> showing(), 5000);
      shot(level + "-4-pause");
      click(R.id.ps_restart_button);
      GameHarness.runUntil(() -> showing(), 5000);
      shot(level + "-5-restart-question");
      click(R.id.dialog_ok);
      GameHarness.run(1500);
      status("after restart");
      shot(level + "-6-after-restart");
    }
  }
}
