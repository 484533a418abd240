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
    if (showing()) {
      View d = latest().getWindow().getDecorView();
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

  /** Plays like a user who hires and upgrades what cash allows and calls every wave at once. */
  static void play(long ms, boolean bot) {
    long end = System.currentTimeMillis() + ms;
    int tick = 0;
    while (System.currentTimeMillis() < end && GunsAndGloryThread.lives > 0 && !GunsAndGloryThread.wm.isLevelCleared()) {
      GameHarness.run(1000);
      if (!bot) continue;
      GameScreenActivity.instance.onCountDownButtonClick(null);
      synchronized (Playfield.mThread) {
        for (GameObjectUnit u : GunsAndGloryThread.gom.getUnits()) {
          if (!u.isHired() && u.unitType < 40 && GunsAndGloryThread.cash >= u.costs) {
            u.hire();
          } else if (u.isUpgradePossible(GunsAndGloryThread.maxUpgrades) && GunsAndGloryThread.cash >= u.getPriceForUpgrade() + 100) {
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
  public void playLevel() throws Exception {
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
        click(R.id.dialog_ok);
        GameHarness.run(1500);
        status("after name");
      }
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
        click(R.id.dialog_ok);
        GameHarness.run(2000);
        status("after name: current " + GameHarness.current().getClass().getSimpleName());
        shot(level + "-6-after-name");
      }
      log("profile finished " + UserProfile.getCurrentProfile().isLevelFinished(LevelPack.getStateCode(), level)
          + " available " + UserProfile.getCurrentProfile().getAvailableLevels(LevelPack.getStateCode())
          + " unlock " + UserProfile.getCurrentProfile().pendingUnlockDialogPeek()
          + " highscore " + GunsAndGloryApp.getApplication().getHighscore(level) + " " + GunsAndGloryApp.getApplication().getHighscoreNames(level));
    } else if (scenario.equals("pause")) {
      GameScreenActivity.instance.onPauseButtonClick(null);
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
