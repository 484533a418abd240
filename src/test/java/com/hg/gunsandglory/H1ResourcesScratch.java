package com.hg.gunsandglory;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.hg.android.mg.MoreGamesWebActivity;
import com.hg.gunsandglory.game.Playfield;
import com.hg.gunsandglory.harness.GameHarness;
import com.hg.gunsandglory.harness.ShadowGameSurfaceView;
import com.hg.gunsandglory.harness.ShadowRealActivityGroup;
import com.hg.gunsandglory.harness.ShadowSandboxAuthority;
import com.hg.gunsandglory.levelpacks.LevelPack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** H1 scratch (not committed): every screen and dialog, screenshots to /tmp/h1/shots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w470dp-h320dp-land-mdpi", shadows = {ShadowSandboxAuthority.class,
    ShadowRealActivityGroup.class, ShadowGameSurfaceView.class})
public class H1ResourcesScratch {
  static void log(String s) { System.out.println("H1: " + s); }

  static void shot(String name, View v) throws Exception {
    GameHarness.run(600);
    v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
    v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    GameHarness.writePng(b, new File("/tmp/h1/shots/" + name + ".png"));
    log("shot " + name + " " + v.getWidth() + "x" + v.getHeight());
  }

  static void screen(String name, Class<? extends Activity> c) throws Exception {
    GameActivity.switchActivity(c);
    GameHarness.runUntil(() -> c.isInstance(GameHarness.current()), 10000);
    shot(name, GameActivity.getInstance().getWindow().getDecorView());
  }

  static void dialog(String name, Activity a, int id) throws Exception {
    try {
      a.showDialog(id);
      GameHarness.run(800);
      Dialog d = ShadowDialog.getLatestDialog();
      View root = d.findViewById(jp.ixrono.gunsandglory.gp.R.id.dialog_root_view);
      if (root != null) root.clearAnimation();
      shot(name, d.getWindow().getDecorView());
      a.removeDialog(id);
      GameHarness.run(200);
    } catch (Throwable t) {
      log("dialog " + name + " failed: " + t);
      t.printStackTrace(System.out);
    }
  }

  @Test
  public void allScreens() throws Exception {
    MoreGamesWebActivity intro = GameHarness.launch();
    shot("00-intro", intro.getWindow().getDecorView());
    GameActivity game = GameHarness.startGame(null);
    shot("01-splash", game.getWindow().getDecorView());
    GameHarness.runUntil(() -> GameHarness.current() instanceof WkbSplashScreenActivity, 10000);
    shot("02-splash-wkb", game.getWindow().getDecorView());
    GameHarness.runUntil(() -> GameHarness.current() instanceof MainMenuScreenActivity, 20000);
    GameHarness.run(1500);
    shot("03-main-menu", game.getWindow().getDecorView());
    screen("04-help", HelpScreenActivity.class);
    ((HelpScreenActivity) GameHarness.current()).onRightButton(null);
    GameHarness.run(800);
    ((HelpScreenActivity) GameHarness.current()).onRightButton(null);
    shot("05-help-page3", game.getWindow().getDecorView());
    screen("06-options", OptionScreenActivity.class);
    ((OptionScreenActivity) GameHarness.current()).onCreditButtonClick(null);
    shot("07-credits", game.getWindow().getDecorView());
    screen("08-map", MapSelectionActivity.class);
    Activity map = GameHarness.current();
    for (int id = 0; id <= 4; id++) {
      dialog("09-map-dialog-" + id, map, id);
    }
    String[] names = {"new_mexico", "mississippi", "oregon", "dakota", "nevada", "alaska"};
    for (int s = 0; s < 6; s++) {
      LevelPack.setStateCode(s);
      screen("10-levels-" + names[s], LevelSelectionScreenActivity.class);
    }
    LevelPack.setStateCode(1);
    LevelPack.setLevel(13);
    screen("11-levels-mississippi", LevelSelectionScreenActivity.class);
    Activity lvl = GameHarness.current();
    for (int id = 0; id <= 3; id++) {
      dialog("12-level-dialog-" + id, lvl, id);
    }
    LevelPack.setStateCode(0);
    LevelPack.setLevel(1);
    screen("13-game", GameScreenActivity.class);
    GameHarness.holderOf(Playfield.instance).create(470, 320);
    GameHarness.run(2000);
    shot("14-game-running", game.getWindow().getDecorView());
    ShadowGameSurfaceView.BitmapHolder h = GameHarness.holderOf(Playfield.instance);
    if (h.lastFrame != null) GameHarness.writePng(h.lastFrame, new File("/tmp/h1/shots/14-frame.png"));
    for (int st = 1; st < 6; st++) {
      LevelPack.setStateCode(st);
      LevelPack.setLevel(st * 10 + 1);
      com.hg.gunsandglory.datastorage.UserProfile.getCurrentProfile().setSaveGameStatus(st, 0);
      screen("16-game-" + st, GameScreenActivity.class);
      GameHarness.holderOf(Playfield.instance).create(470, 320);
      GameHarness.run(1500);
      h = GameHarness.holderOf(Playfield.instance);
      if (h.lastFrame != null) GameHarness.writePng(h.lastFrame, new File("/tmp/h1/shots/16-frame-" + st + ".png"));
    }
    LevelPack.setStateCode(0);
    LevelPack.setLevel(1);
    screen("13-game", GameScreenActivity.class);
    GameHarness.holderOf(Playfield.instance).create(470, 320);
    GameHarness.run(1500);
    GameScreenActivity gs = (GameScreenActivity) GameHarness.current();
    int[] lays = {jp.ixrono.gunsandglory.gp.R.layout.dialog_hire, jp.ixrono.gunsandglory.gp.R.layout.dialog_upgrade,
        jp.ixrono.gunsandglory.gp.R.layout.dialog_gambler, jp.ixrono.gunsandglory.gp.R.layout.dlg_remove_ads,
        jp.ixrono.gunsandglory.gp.R.layout.dlg_moregames, jp.ixrono.gunsandglory.gp.R.layout.dlg_rateme};
    for (int l : lays) {
      View v = android.view.LayoutInflater.from(gs).inflate(l, null);
      for (int pid : new int[] {jp.ixrono.gunsandglory.gp.R.id.ask_for_hire_dialog_hire_price_text_value, jp.ixrono.gunsandglory.gp.R.id.ask_for_upgrade_dialog_upgrade_price_text_value}) {
        View p = v.findViewById(pid);
        if (p != null) {
          ((com.hg.gunsandglory.widget.HirePriceImage) p).setBitmapSize(60, 16);
          ((com.hg.gunsandglory.widget.HirePriceImage) p).setNumber("$ 150");
          p.setVisibility(View.VISIBLE);
        }
      }
      for (int c = 0; c < 5; c++) {
        View card = v.findViewById(jp.ixrono.gunsandglory.gp.R.id.dialog_card0 + 0);
      }
      v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.AT_MOST));
      v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
      Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
      v.draw(new Canvas(b));
      GameHarness.writePng(b, new File("/tmp/h1/shots/17-layout-" + gs.getResources().getResourceEntryName(l) + ".png"));
    }
    android.widget.PopupMenu pm = new android.widget.PopupMenu(gs, gs.getWindow().getDecorView());
    gs.getMenuInflater().inflate(jp.ixrono.gunsandglory.gp.R.menu.options_menu, pm.getMenu());
    for (int i = 0; i < pm.getMenu().size(); i++) log("menu " + pm.getMenu().getItem(i).getTitle() + " icon " + pm.getMenu().getItem(i).getIcon());
    int[] ids = {0, 1, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 18, 19};
    for (int id : ids) {
      GameScreenActivity.displayDialog = false;
      dialog("15-game-dialog-" + id, gs, id);
    }
  }
}
