/*
 * Checks gunmen in real levels through the LevelTest helpers, reading and changing game state only
 * under the game thread's monitor via betweenFrames. Hiring and upgrading go through the dialogs,
 * with cash set to exactly a price or one below it. The combat test instead swaps
 * GunsAndGloryThread.gom for fresh GameObjectManagers, places bandits at exact fine coordinates,
 * builds units from map codes and calls update by hand, so each rule is checked in one step
 * without the frame loop; the real manager is restored afterwards.
 */
package com.hg.gunsandglory;

import static com.hg.gunsandglory.game.GunsAndGloryThread.TILE;
import static com.hg.gunsandglory.harness.GameHarness.current;
import static com.hg.gunsandglory.harness.GameHarness.runUntil;
import static com.hg.gunsandglory.harness.GameHarness.shownDialog;
import static com.hg.gunsandglory.harness.GameHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.View;

import com.hg.gunsandglory.datastorage.GameDesignData;
import com.hg.gunsandglory.fx.Explosion;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.game.Playfield;
import com.hg.gunsandglory.game.Sound;
import com.hg.gunsandglory.gamelogic.GameObject;
import com.hg.gunsandglory.gamelogic.GameObjectEnemy;
import com.hg.gunsandglory.gamelogic.GameObjectManager;
import com.hg.gunsandglory.harness.GameHarness;
import com.hg.gunsandglory.units.GameObjectUnit;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jp.ixrono.gunsandglory.gp.R;

/** Gunmen hired, fighting and upgraded in a running level; the rules they fire by. */
public class UnitsTest extends LevelTest {

  /** Mississippi's level 12, its waves begun: a desperado at (4,2), an Indian at (15,2), a deserter at (5,4). */
  private static void openLevel12(boolean waves) {
    GameHarness.startGame(MainMenuScreenActivity.class);
    // openWon computes state (12 - 1) / 10 = 1, marks level 10 of state 0 and level 11 of state 1
    // finished, so level 12 is open.
    openWon(R.id.map_button_01, 12, R.id.map_button_level_2);
    // Without waves the level stops after the wave message, with no countdown tapped.
    if (waves) {
      startWaves(R.id.dialog_btn_difficulty_easy);
    } else {
      beginLevel(R.id.dialog_btn_difficulty_easy);
    }
  }

  private static void setCash(int cash) {
    // Written between frames so a running frame does not see the change halfway.
    betweenFrames(() -> GunsAndGloryThread.cash = cash);
  }

  /** Cash not made by kills and wave rewards: what hires and upgrades leave. */
  private static int spent() {
    return betweenFrames(() -> GunsAndGloryThread.cash - GunsAndGloryThread.cashMade);
  }

  @Test
  public void aWaitingGunmanIsHiredWhenCashCoversHisPriceAndRefusedWhenNot() {
    openLevel12(false);
    int before = spent();
    // Tapping a waiting gunman asks for hire; that unit becomes askedForHireUnit.
    GameObjectUnit desperado = tapUnit(4, 2);
    Dialog hire = dialogWith(R.id.ask_for_hire_dialog_hire_price_text_value);
    assertSame(desperado, GunsAndGloryThread.askedForHireUnit);
    assertEquals(current().getString(R.string.T_UNIT_HIRE_DESPERADO), text(hire, R.id.dialog_general_message_text));
    tap(hire.findViewById(R.id.dialog_ok));
    assertTrue(desperado.isHired());
    // Hiring also selects him.
    assertSame(desperado, GunsAndGloryThread.selectedUnit);
    // The desperado's hire costs 100.
    assertEquals(before - 100, spent());

    // One below the Indian's price of 150: the refusal text shows, OK is invisible, and cancel
    // leaves cash and unit untouched.
    setCash(149);
    GameObjectUnit indian = tapUnit(15, 2);
    Dialog refused = dialogWith(R.id.ask_for_hire_dialog_hire_price_text_value);
    assertEquals(current().getString(R.string.T_UNIT_NO_CASH_INDIAN), text(refused, R.id.dialog_general_message_text));
    assertEquals(View.INVISIBLE, refused.findViewById(R.id.dialog_ok).getVisibility());
    tap(refused.findViewById(R.id.dialog_cancel));
    assertNull(shownDialog());
    assertFalse(indian.isHired());
    assertEquals(149, GunsAndGloryThread.cash);

    // the price exactly is enough
    setCash(150);
    tapUnit(15, 2);
    tap(dialogWith(R.id.ask_for_hire_dialog_hire_price_text_value).findViewById(R.id.dialog_ok));
    assertTrue(indian.isHired());
    // 150 minus his price of 150 leaves exactly 0.
    assertEquals(0, GunsAndGloryThread.cash);
  }

  @Test
  public void hiredGunmenKillBanditsInRangeWithTheirEffectsAndSounds() {
    openLevel12(true);
    // Hires the desperado at (4,2) and the deserter at (5,4) while waves run.
    for (int[] tile : new int[][] {{4, 2}, {5, 4}}) {
      tapUnit(tile[0], tile[1]);
      tap(dialogWith(R.id.ask_for_hire_dialog_hire_price_text_value).findViewById(R.id.dialog_ok));
    }
    Set<Integer> sounds = new HashSet<>();
    // Kept in an array so the lambda can set it; sounds and explosions accumulate across polls, so
    // ones already gone still count.
    boolean[] exploded = {false};
    runUntil(() -> {
      betweenFrames(() -> {
        // Iterates a copy of the player list.
        for (MediaPlayer p : new ArrayList<>(Sound.activePlayers)) {
          sounds.add(shadowOf(p).getSourceResId());
        }
        for (GameObject o : GunsAndGloryThread.gom.getObjects()) {
          exploded[0] |= o instanceof Explosion;
        }
      });
      boolean shots = sounds.contains(R.raw.sound_revolver) || sounds.contains(R.raw.sound_revolver2);
      boolean shells = sounds.contains(R.raw.sound_cannon) || sounds.contains(R.raw.sound_cannon2);
      // Waits up to 40 seconds for kill cash, an explosion, a revolver sound and a cannon sound.
      return GunsAndGloryThread.cashMade > 0 && exploded[0] && shots && shells;
    }, 40000);
    betweenFrames(() -> {
      int paid = 0;
      for (int i = 0; i < 7; i++) {
        // Kills of each of the 7 enemy kinds times column 2 of its design row must equal all cash
        // made.
        paid += GunsAndGloryThread.ed.enemyKillList[i] * GameDesignData.enemyDesignData[i][2];
      }
      assertTrue(paid > 0);
      assertEquals(paid, GunsAndGloryThread.cashMade);
      // Still 20 lives: no bandit got through.
      assertEquals(20, GunsAndGloryThread.lives);
    });
  }

  @Test
  public void aSelectedGunmanIsUpgradedUntilTheLimitNamingWhatImproves() throws Exception {
    openLevel12(false);
    GameObjectUnit desperado = tapUnit(4, 2);
    tap(dialogWith(R.id.ask_for_hire_dialog_hire_price_text_value).findViewById(R.id.dialog_ok));
    Field signField = GunsAndGloryThread.class.getDeclaredField("mUpgradeSignRect");
    signField.setAccessible(true);
    // The test keeps this one Rect and rereads its bounds, relying on the thread updating it in
    // place.
    Rect sign = (Rect) signField.get(Playfield.mThread);
    int[][] rows = GameDesignData.unitDesperadoData;
    assertEquals(3, GunsAndGloryThread.maxUpgrades);
    // Per upgrade, the names of the string resources the dialog lists, joined with newlines and
    // each prefixed by a plus.
    String[] improves = {"T_UNIT_SPEED T_UNIT_DAMAGE T_UNIT_RANGE T_UNIT_RELOAD_TIME",
        "T_UNIT_SPEED T_UNIT_DAMAGE T_UNIT_RANGE T_UNIT_RELOAD_TIME",
        "T_UNIT_SPEED T_UNIT_DAMAGE T_UNIT_RANGE T_UNIT_FIRE_TIME T_UNIT_RELOAD_TIME"};
    for (int level = 0; level < 3; level++) {
      // Waits until the upgrade sign is shown and wider than 40 pixels before tapping its centre.
      runUntil(() -> betweenFrames(() -> !GunsAndGloryThread.mUpgradeSignHidden && sign.width() > 40), 5000);
      // The price of the next upgrade is column 2 of the next row: level 0 buys rows[1][2].
      int price = rows[level + 1][2];
      if (level == 2) {
        // short of the price: the dialog says so and offers no OK
        setCash(price - 1);
        tapAt(sign.centerX(), sign.centerY());
        Dialog poor = dialogWith(R.id.ask_for_upgrade_dialog_improvements_text);
        assertEquals(current().getString(R.string.T_UNIT_UPGRADE_NOT_ENOUGH_CASH), text(poor, R.id.ask_for_upgrade_dialog_text));
        assertEquals(View.INVISIBLE, poor.findViewById(R.id.dialog_ok).getVisibility());
        tap(poor.findViewById(R.id.dialog_cancel));
        assertEquals(level, desperado.upgradeLevel);
        // the cancel drops the selection: a tap on him selects him again
        assertNull(GunsAndGloryThread.selectedUnit);
        tapUnit(4, 2);
        runUntil(() -> betweenFrames(() -> !GunsAndGloryThread.mUpgradeSignHidden && sign.width() > 40), 5000);
      }
      // Exactly the price, so cash must be 0 after each upgrade.
      setCash(price);
      tapAt(sign.centerX(), sign.centerY());
      Dialog ask = dialogWith(R.id.ask_for_upgrade_dialog_improvements_text);
      StringBuilder expected = new StringBuilder();
      for (String name : improves[level].split(" ")) {
        int id = current().getResources().getIdentifier(name, "string", current().getPackageName());
        expected.append(expected.length() > 0 ? "\n" : "").append("+ ").append(current().getString(id));
      }
      assertEquals(expected.toString(), text(ask, R.id.ask_for_upgrade_dialog_improvements_text));
      assertEquals(current().getString(R.string.T_UNIT_UPGRADE_QUESTION), text(ask, R.id.ask_for_upgrade_dialog_text));
      tap(ask.findViewById(R.id.dialog_ok));
      assertEquals(level + 1, desperado.upgradeLevel);
      assertEquals(0, GunsAndGloryThread.cash);
    }
    // at the limit: selected again, it offers no upgrade
    int ts = GunsAndGloryThread.realTilesize;
    // Taps the centre of tile (10,5): fine coordinates plus camera, scaled by realTilesize / TILE,
    // plus half a tile; this tap clears the selection.
    tapAt((10 * TILE + GunsAndGloryThread.cameraX) * ts / TILE + ts / 2, (5 * TILE + GunsAndGloryThread.cameraY) * ts / TILE + ts / 2);
    assertNull(GunsAndGloryThread.selectedUnit);
    tapUnit(4, 2);
    // Gives the thread time to settle the sign state after the new selection.
    GameHarness.run(1000);
    assertSame(desperado, GunsAndGloryThread.selectedUnit);
    assertTrue(GunsAndGloryThread.mUpgradeSignHidden);
    assertFalse(desperado.isUpgradePossible(GunsAndGloryThread.maxUpgrades));
  }

  /** A bandit standing at the point, its street walk left out; hp enough to live through the rules. */
  private static GameObjectEnemy bandit(int fineX, int fineY, int distance) {
    // hp 10000, so one hit or a poison tick never kills and every loss is readable.
    GameObjectEnemy e = new GameObjectEnemy(1, 0, 10000, 0, 0);
    e.fineX = fineX;
    e.fineY = fineY;
    e.distance = distance;
    // Added straight to the object list; the bandits given distance 100 are the ones the
    // assertions treat as the target.
    GunsAndGloryThread.gom.getObjects().add(e);
    return e;
  }

  /** A hired gunman of the map kind (0 desperado .. 6 pyromaniac) at the tile (5, 5), firing its first burst. */
  private static void fire(int kind) {
    // Map codes 104 to 110 give the seven kinds; tile (5,5) matches the centre x and y used by the
    // combat test.
    GameObjectUnit unit = GameObjectUnit.createFromMapCode(104 + kind, 5, 5);
    // One millisecond of update fires the first burst.
    unit.update(1);
  }

  @Test
  public void gunmenHitByTheirRowsRangeDamageAreaPoisonAndStun() {
    GameHarness.startGame(MainMenuScreenActivity.class);
    openLevel(R.id.map_button_00, R.id.map_button_level_1, 800, 480);
    beginLevel(R.id.dialog_btn_difficulty_easy);
    // The fine centre of tile (5,5), where fire places the gunman.
    int x = 5 * TILE + TILE / 2;
    int y = 5 * TILE + TILE / 2;
    betweenFrames(() -> {
      // Kept so the finally block restores the level's own manager even when an assertion fails.
      GameObjectManager real = GunsAndGloryThread.gom;
      try {
        // range and damage: a desperado shoots the bandit at his range, not the one just beyond
        GunsAndGloryThread.gom = new GameObjectManager();
        int[] row = GameDesignData.unitDesperadoData[0];
        // One bandit exactly at range row[4] to the right, the other one unit beyond it above;
        // only the first loses damage row[3].
        GameObjectEnemy in = bandit(x + row[4], y, 0);
        GameObjectEnemy out = bandit(x, y - row[4] - 1, 100);
        fire(0);
        assertEquals(10000 - row[3], in.hp);
        assertEquals(10000, out.hp);

        // area: a deserter's shell hits the target and every bandit within its area, no other
        GunsAndGloryThread.gom = new GameObjectManager();
        row = GameDesignData.unitDeserterData[0];
        GameObjectEnemy target = bandit(x + TILE, y, 100);
        // Exactly the area row[5] from the target is hit; row[5] + 1 away is not.
        GameObjectEnemy near = bandit(x + TILE + row[5], y, 0);
        GameObjectEnemy far = bandit(x + TILE, y - row[5] - 1, 0);
        fire(2);
        assertEquals(10000 - row[3], target.hp);
        assertEquals(10000 - row[3], near.hp);
        assertEquals(10000, far.hp);

        // poison: the Indian's first burst is his special, a poison cloud over its area
        GunsAndGloryThread.gom = new GameObjectManager();
        row = GameDesignData.unitIndianData[0];
        target = bandit(x + TILE, y, 100);
        // The poison area is row[6]: near at that distance is poisoned, far one unit beyond is
        // not.
        near = bandit(x + TILE, y + row[6], 0);
        far = bandit(x + TILE + row[6] + 1, y, 0);
        fire(3);
        for (GameObjectEnemy e : new GameObjectEnemy[] {target, near}) {
          assertEquals(10000 - row[3], e.hp);
          assertEquals(row[15], e.poisonTime);
          // Poison keeps ticking while the bandit is stunned.
          e.stun(5000);
          e.update(1000);
          assertEquals(10000 - row[3] - row[14], e.hp);
          e.update(row[15]);
          // Poison lasts row[15] ms and takes row[14] per second: if row[15] were 3000, the later
          // update would stop at 3 ticks total.
          assertEquals(10000 - row[3] - row[14] * row[15] / 1000, e.hp);
          assertEquals(0, e.poisonTime);
        }
        assertEquals(10000, far.hp);
        assertEquals(0, far.poisonTime);

        // stun: the sniper's special stuns and hurts his target only
        GunsAndGloryThread.gom = new GameObjectManager();
        row = GameDesignData.unitSniperData[0];
        target = bandit(x + TILE, y, 100);
        // Same point as the target but distance 0: the special stuns and hurts only the target.
        near = bandit(x + TILE, y, 0);
        fire(4);
        assertEquals(10000 - row[3], target.hp);
        assertEquals(row[13], target.stunTime);
        assertEquals(0, near.stunTime);
        assertEquals(10000, near.hp);
        int walked = target.distance;
        // One ms short of the stun time the target has not walked.
        target.update(row[13] - 1);
        assertEquals(walked, target.distance);
      } finally {
        GunsAndGloryThread.gom = real;
      }
    });
  }
}
