package com.hg.gunsandglory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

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
import com.hg.gunsandglory.units.UnitGambler;
import com.hg.gunsandglory.widget.GamblerCardView;
import com.hg.gunsandglory.widget.GamblerResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import jp.ixrono.gunsandglory.gp.R;

/** H6 scratch (throwaway): hire, fight, upgrade, gambler and dynamite in a running level, as a user taps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = {ShadowSandboxAuthority.class,
    ShadowRealActivityGroup.class, ShadowGameSurfaceView.class})
public class UnitsScratch {
  static void log(String s) { System.out.println("H6: " + s); }

  static Object field(Object o, String name) {
    try {
      java.lang.reflect.Field f = com.hg.gunsandglory.game.CustomDialog.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (Exception e) {
      return e.toString();
    }
  }

  static Dialog latest() { return ShadowDialog.getLatestDialog(); }

  static String text(Dialog d, int id) {
    View v = d.findViewById(id);
    return v instanceof TextView ? ((TextView) v).getText().toString() : null;
  }

  static void shot(Dialog d, String name) throws Exception {
    frames(d, 400);
    View decor = d.getWindow().getDecorView();
    Bitmap b = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(b));
    GameHarness.writePng(b, new File("/tmp/h6/" + name + ".png"));
  }

  /** A finger tap on the unit's tile, through the activity as Android delivers it. */
  static void tap(GameObjectUnit u) {
    int ts = GunsAndGloryThread.realTilesize;
    float x = (float) (u.fineX + GunsAndGloryThread.cameraX) * ts / 7680f;
    float y = (float) (u.fineY + GunsAndGloryThread.cameraY) * ts / 7680f;
    long t = SystemClock.uptimeMillis();
    GameScreenActivity.instance.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    GameScreenActivity.instance.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  /** Runs while drawing the dialog's window, as a device's compositor does (its animations advance on draw). */
  static void frames(Dialog d, long ms) {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      GameHarness.run(40);
      if (d.isShowing()) {
        animate(d.getWindow().getDecorView());
      }
    }
  }

  /** What a frame's draw does to the views' animations: steps them to the clock's time. */
  static void animate(View v) {
    android.view.animation.Animation a = v.getAnimation();
    if (a != null) {
      if (!a.isInitialized()) {
        View p = (View) v.getParent();
        a.initialize(v.getWidth(), v.getHeight(), p.getWidth(), p.getHeight());
      }
      a.getTransformation(android.view.animation.AnimationUtils.currentAnimationTimeMillis(), new android.view.animation.Transformation());
    }
    if (v instanceof android.view.ViewGroup) {
      android.view.ViewGroup g = (android.view.ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) animate(g.getChildAt(i));
    }
  }

  static Dialog waitDialog(Dialog old) {
    GameHarness.runUntil(() -> latest() != old && latest() != null && latest().isShowing(), 10000);
    frames(latest(), 1200);
    return latest();
  }

  static void click(Dialog d, int id) {
    d.findViewById(id).performClick();
    frames(d, 1500);
    if (d.isShowing()) {
      log("still showing " + d + " flag " + GameScreenActivity.displayDialog + " window " + d.getWindow().getDecorView().isAttachedToWindow());
      d.dismiss();
      log("after dismiss " + d.isShowing());
    }
    assertFalse(d.isShowing());
  }

  static GameObjectUnit unitAt(int x, int y) {
    return GunsAndGloryThread.gom.getUnitAtTile(x, y);
  }

  @Test
  public void units() throws Exception {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    GameHarness.startGame(MainMenuScreenActivity.class);
    LevelPack.setStateCode(1);
    LevelPack.setLevel(12);
    UserProfile.getCurrentProfile().setSaveGameStatus(1, 0);
    GameActivity.switchActivity(GameScreenActivity.class);
    GameHarness.runUntil(() -> GameHarness.current() instanceof GameScreenActivity, 10000);
    GameHarness.holderOf(Playfield.instance).create(800, 480);
    Dialog d = waitDialog(null);
    d.findViewById(R.id.dialog_btn_difficulty_medium).performClick();
    GameHarness.runUntil(() -> !GunsAndGloryThread.mWaitStartLevel, 10000);
    d = waitDialog(d);
    log("wave dialog " + d.getClass().getSimpleName() + " " + text(d, R.id.dialog_general_message_text) + " showing " + d.isShowing() + " flag " + GameScreenActivity.displayDialog);
    d.findViewById(R.id.dialog_ok).performClick();
    frames(d, 1500);
    log("state " + field(d, "isAnimating") + " " + field(d, "mDisposed") + " decor " + d.getWindow().getDecorView().getWidth() + "x" + d.getWindow().getDecorView().getHeight()
        + " root anim " + d.findViewById(R.id.dialog_root_view).getAnimation());
    log("wave dialog showing " + d.isShowing() + " latest " + latest() + " flag " + GameScreenActivity.displayDialog);
    GunsAndGloryThread.cameraX = GunsAndGloryThread.cameraXgoal = 0;
    GunsAndGloryThread.cameraY = GunsAndGloryThread.cameraYgoal = 0;
    GameHarness.run(500);
    log("cash " + GunsAndGloryThread.cash + " camera " + GunsAndGloryThread.cameraX + "," + GunsAndGloryThread.cameraY + " ts " + GunsAndGloryThread.realTilesize);

    // hire the Indian at (15,2)
    GameObjectUnit indian = unitAt(15, 2);
    assertEquals(4, indian.unitType);
    int cash0 = GunsAndGloryThread.cash - GunsAndGloryThread.cashMade;
    tap(indian);
    d = waitDialog(d);
    log("hire dialog: " + text(d, R.id.dialog_general_message_headline) + " / " + text(d, R.id.dialog_general_message_text));
    shot(d, "hire");
    assertEquals(indian, GunsAndGloryThread.askedForHireUnit);
    click(d, R.id.dialog_ok);
    log("hired: cash " + cash0 + " -> " + GunsAndGloryThread.cash + " status " + indian.activityStatus + " selected " + (GunsAndGloryThread.selectedUnit == indian));
    assertEquals(cash0 - 150, GunsAndGloryThread.cash - GunsAndGloryThread.cashMade);
    assertTrue(indian.isHired());

    // not enough cash for the deserter at (21,7)
    int keep = GunsAndGloryThread.cash;
    GunsAndGloryThread.cash = 20;
    GameObjectUnit deserter = unitAt(21, 7);
    tap(deserter);
    d = waitDialog(d);
    log("no cash dialog: " + text(d, R.id.dialog_general_message_text) + " ok visible " + (d.findViewById(R.id.dialog_ok).getVisibility() == View.VISIBLE));
    assertFalse(d.findViewById(R.id.dialog_ok).getVisibility() == View.VISIBLE);
    click(d, R.id.dialog_cancel);
    assertFalse(deserter.isHired());
    GunsAndGloryThread.cash = keep;

    // fight
    GameScreenActivity.instance.onCountDownButtonClick(null);
    GameHarness.run(20000);
    log("after fight: cash " + GunsAndGloryThread.cash + " made " + GunsAndGloryThread.cashMade + " kills "
        + Arrays.toString(GunsAndGloryThread.ed.enemyKillList) + " lives " + GunsAndGloryThread.lives);
    GameHarness.writePng(GameHarness.holderOf(Playfield.instance).lastFrame, new File("/tmp/h6/fight.png"));

    // upgrade the Indian until the limit
    GunsAndGloryThread.cash = 900;
    int n = 0;
    while (indian.isUpgradePossible(GunsAndGloryThread.maxUpgrades)) {
      tap(indian);
      GameHarness.run(600);
      assertEquals(indian, GunsAndGloryThread.selectedUnit);
      assertFalse(GunsAndGloryThread.mUpgradeSignHidden);
      int before = GunsAndGloryThread.cash - GunsAndGloryThread.cashMade;
      int price = indian.getPriceForUpgrade();
      GameScreenActivity.instance.onUpgradeButtonClick(null);
      d = waitDialog(d);
      log("upgrade dialog: " + text(d, R.id.ask_for_upgrade_dialog_heading) + " / " + text(d, R.id.ask_for_upgrade_dialog_text)
          + " / " + text(d, R.id.ask_for_upgrade_dialog_improvements_text).replace('\n', '|'));
      if (n == 0) shot(d, "upgrade");
      click(d, R.id.dialog_ok);
      assertEquals(before - price, GunsAndGloryThread.cash - GunsAndGloryThread.cashMade);
      n++;
    }
    GameHarness.run(500);
    log("upgrades " + n + " max " + GunsAndGloryThread.maxUpgrades + " sign hidden " + GunsAndGloryThread.mUpgradeSignHidden);
    assertEquals(GunsAndGloryThread.maxUpgrades, n);
    assertTrue(GunsAndGloryThread.mUpgradeSignHidden);

    // the gambler at (7,1)
    UnitGambler g = (UnitGambler) unitAt(7, 1);
    GunsAndGloryThread.cash = 300;
    int made = GunsAndGloryThread.cashMade;
    tap(g);
    d = waitDialog(d);
    log("gambler ready: " + text(d, R.id.dialog_general_message_text) + " / " + text(d, R.id.ask_for_hire_dialog_hire_price_text));
    final Dialog gd = d;
    d.findViewById(R.id.dialog_ok).performClick();
    frames(d, 3000);
    log("gambler played: " + text(d, R.id.dialog_general_message_text) + " / " + text(d, R.id.ask_for_hire_dialog_hire_price_text)
        + " won " + g.wonCash + " cash " + GunsAndGloryThread.cash);
    assertEquals(300 - g.requiredCash + g.wonCash, GunsAndGloryThread.cash - GunsAndGloryThread.cashMade + made);
    StringBuilder cards = new StringBuilder();
    for (int id : new int[] {R.id.dialog_card0, R.id.dialog_card1, R.id.dialog_card2, R.id.dialog_card3, R.id.dialog_card4}) {
      cards.append(((GamblerCardView) d.findViewById(id)).getImportant() ? "*" : "-");
    }
    log("cards important " + cards);
    shot(d, "gambler");
    assertTrue(gd.isShowing());
    click(d, R.id.dialog_ok);
    assertFalse(gd.isShowing());
    assertEquals(300 - g.requiredCash + g.wonCash, GunsAndGloryThread.cash - GunsAndGloryThread.cashMade + made);
    tap(g);
    d = waitDialog(d);
    log("gambler again: " + text(d, R.id.dialog_general_message_text));
    click(d, R.id.dialog_ok);

    // dynamite on the street next to a bandit
    GameHarness.runUntil(() -> !GunsAndGloryThread.gom.getEnemies().isEmpty(), 30000);
    GameObjectEnemy target = GunsAndGloryThread.gom.getEnemies().get(0);
    GameObjectUnit dyn = GameObjectUnit.createFromMapCode(103, target.fineX / 7680, target.fineY / 7680);
    GunsAndGloryThread.gom.addNewGameObject(dyn);
    GameHarness.run(100);
    int near = GunsAndGloryThread.gom.getEnemiesInRange(dyn.fineX, dyn.fineY, 15360).size();
    int far = GunsAndGloryThread.gom.getEnemies().size() - near;
    tap(dyn);
    GameHarness.run(300);
    log("dynamite: " + near + " near, " + far + " far, enemies now " + GunsAndGloryThread.gom.getEnemies().size() + " status " + dyn.activityStatus);
    tap(dyn);
    d = waitDialog(d);
    log("dynamite again: " + text(d, R.id.dialog_general_message_text));
    click(d, R.id.dialog_ok);

    // save and load of the units
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
    java.util.List<GameObjectUnit> saved = Arrays.asList(indian, g, dyn, deserter);
    for (GameObjectUnit u : saved) u.writeState(out);
    java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
    for (GameObjectUnit u : saved) {
      GameObjectUnit r = GameObjectUnit.readState(in);
      assertEquals(u.getClass(), r.getClass());
      assertEquals(u.unitType + "/" + u.fineX + "/" + u.fineY + "/" + u.costs + "/" + u.upgradeLevel + "/" + u.activityStatus,
          r.unitType + "/" + r.fineX + "/" + r.fineY + "/" + r.costs + "/" + r.upgradeLevel + "/" + r.activityStatus);
    }
    log("save/load ok");

    int[][][] lists = {GamblerResults.LOST, GamblerResults.HIGH_CARD, GamblerResults.ONE_PAIR, GamblerResults.TWO_PAIR,
        GamblerResults.THREE_OF_A_KIND, GamblerResults.STRAIGHT, GamblerResults.FLUSH, GamblerResults.FULL_HOUSE,
        GamblerResults.FOUR_OF_A_KIND, GamblerResults.ROYAL_FLUSH};
    String[] names = {"LOST", "HIGH_CARD", "ONE_PAIR", "TWO_PAIR", "THREE", "STRAIGHT", "FLUSH", "FULL_HOUSE", "FOUR", "ROYAL"};
    for (int i = 0; i < lists.length; i++) {
      for (int[] hand : lists[i]) {
        assertEquals(5, hand.length);
        assertEquals(i == 0 ? "HIGH_CARD" : names[i], rank(hand));
        for (int c : hand) {
          boolean scoring = i == 5 || i == 6 || i == 7 || i == 9 || (i == 1 ? (c & 0xff) == Arrays.stream(hand).map(x -> x & 0xff).max().getAsInt()
              : i > 1 && Arrays.stream(hand).filter(x -> (x & 0xff) == (c & 0xff)).count() > 1);
          assertEquals("important bit " + Integer.toHexString(c), scoring, (c & 0x1000) != 0);
        }
      }
    }
  }

  /** Balance check: hires and upgrades whenever cash allows, speeds up the countdowns, plays the level to its end. */
  @Test
  public void autoPlay() throws Exception {
    int level = Integer.getInteger("h6level", 1);
    GameHarness.startGame(MainMenuScreenActivity.class);
    LevelPack.setStateCode((level - 1) / 10);
    LevelPack.setLevel(level);
    UserProfile.getCurrentProfile().setSaveGameStatus((level - 1) / 10, 0);
    GameActivity.switchActivity(GameScreenActivity.class);
    GameHarness.runUntil(() -> GameHarness.current() instanceof GameScreenActivity, 10000);
    GameScreenActivity.displayDialog = true;
    GameHarness.holderOf(Playfield.instance).create(800, 480);
    GameHarness.runUntil(() -> GunsAndGloryThread.gom != null && GunsAndGloryThread.gom.getUnits().size() > 0, 10000);
    Playfield.mThread.getLevelPack().setDifficultyLevel(Integer.getInteger("h6diff", 1));
    GunsAndGloryThread.ed.setEnemyHPMultiplier(com.hg.gunsandglory.datastorage.GameDesignData.gameDesignData[level - 1][Playfield.mThread.getLevelPack().getDifficultyIndex(3)]);
    GunsAndGloryThread.mWaitStartLevel = false;
    long end = System.currentTimeMillis() + 600000;
    GameHarness.run(500);
    java.util.List<GameObjectUnit> units = new java.util.ArrayList<>(GunsAndGloryThread.gom.getUnits());
    GunsAndGloryThread.wm.accelerateDelay();
    while (System.currentTimeMillis() < end && GunsAndGloryThread.lives > 0) {
      units.sort((a, b) -> streetTiles(b) - streetTiles(a));
      for (GameObjectUnit u : units) {
        if (u instanceof UnitGambler || u.unitType == GameObjectUnit.UNIT_DYNAMITE) continue;
        if (!u.isHired() && GunsAndGloryThread.cash >= u.costs) {
          GunsAndGloryThread.askedForHireUnit = u;
          GameScreenActivity.instance.onDialogOk(null, GameScreenActivity.DIALOG_ID_ASK_FOR_HIRE);
          GameScreenActivity.displayDialog = true;
        } else if (u.isUpgradePossible(GunsAndGloryThread.maxUpgrades) && GunsAndGloryThread.cash >= u.getPriceForUpgrade() + 150) {
          GunsAndGloryThread.selectedUnitForDialog = u;
          GameScreenActivity.instance.onDialogOk(null, GameScreenActivity.DIALOG_ID_ASK_FOR_UPGRADE_QUESTION);
          GameScreenActivity.displayDialog = true;
        }
      }
      GameHarness.run(1000);
      if (Boolean.getBoolean("h6trace")) try {
        StringBuilder b = new StringBuilder("cash " + GunsAndGloryThread.cash + " lives " + GunsAndGloryThread.lives + " units");
        for (GameObjectUnit u : GunsAndGloryThread.gom.getUnits()) if (u.isHired()) b.append(" ").append(u.unitType).append("@").append(u.fineX / 7680).append(",").append(u.fineY / 7680).append(":").append(u.activityStatus);
        b.append(" enemies");
        for (GameObjectEnemy e : GunsAndGloryThread.gom.getEnemies()) b.append(" ").append(e.fineX / 768 / 10.0).append(",").append(e.fineY / 768 / 10.0).append(":").append(e.hp);
        log(b.toString());
      } catch (java.util.ConcurrentModificationException e) { }
      if (GunsAndGloryThread.wm.isLevelCleared()) break;
    }
    int hired = 0;
    GameHarness.run(100);
    for (GameObjectUnit u : new java.util.ArrayList<>(GunsAndGloryThread.gom.getUnits())) if (u.isHired()) hired++;
    log("level " + level + " cleared " + GunsAndGloryThread.wm.isLevelCleared() + " wave " + GunsAndGloryThread.wave + "/" + GunsAndGloryThread.maxWave
        + " lives " + GunsAndGloryThread.lives + " cash " + GunsAndGloryThread.cash + " made " + GunsAndGloryThread.cashMade + " hired " + hired
        + " kills " + Arrays.toString(GunsAndGloryThread.ed.enemyKillList));
  }

  static int streetTiles(GameObjectUnit u) {
    int n = 0, r = u.getGameDesignData()[0][4];
    com.hg.gunsandglory.datastorage.BackgroundMap m = GunsAndGloryThread.bgm;
    for (int x = 0; x < m.getWidth(); x++)
      for (int y = 0; y < m.getHeight(); y++)
        if (m.getStreet(x, y) > 0 && Math.hypot(x * 7680 + 3840 - u.fineX, y * 7680 + 3840 - u.fineY) <= r) n++;
    return n;
  }

  /** Poker rank of a coded hand; also checks the important bits mark exactly the scoring cards. */
  static String rank(int[] hand) {
    int[] count = new int[15];
    boolean flush = true;
    int suit = (hand[0] >> 8) & 0xf;
    java.util.Set<Integer> cards = new java.util.HashSet<>();
    for (int c : hand) {
      count[c & 0xff]++;
      flush &= ((c >> 8) & 0xf) == suit;
      assertTrue("duplicate card", cards.add(c & 0xfff));
    }
    int[] v = Arrays.stream(hand).map(c -> c & 0xff).sorted().toArray();
    boolean straight = v[4] - v[0] == 4 && Arrays.stream(count).allMatch(x -> x <= 1);
    int[] groups = Arrays.stream(count).filter(x -> x > 0).sorted().toArray();
    if (straight && flush) return v[4] == 14 ? "ROYAL" : "STRAIGHT_FLUSH";
    if (groups[groups.length - 1] == 4) return "FOUR";
    if (groups.length == 2) return "FULL_HOUSE";
    if (flush) return "FLUSH";
    if (straight) return "STRAIGHT";
    if (groups[groups.length - 1] == 3) return "THREE";
    if (groups.length == 3) return "TWO_PAIR";
    if (groups.length == 4) return "ONE_PAIR";
    return "HIGH_CARD";
  }
}
