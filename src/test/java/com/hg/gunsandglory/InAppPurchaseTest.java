/*
 * Drives the game as a user would, through the purchase prompts. The map's unlock button, a
 * state's unlock button, a locked fifth level and the locked hard difficulty each ask a buy
 * question. OK is tapped on each one, and the store's reply must leave no owned items and nothing
 * unlocked. A purchase of "unlock_all" is then reported through the BillingService test hook,
 * which must show the thanks toast and unlock everything, hard mode included, so the still-open
 * difficulty dialog now starts the level on hard. A restart then checks that the unlock is kept
 * and that no second thanks toast appears.
 */
package com.hg.gunsandglory;

import static com.hg.gunsandglory.harness.GameHarness.current;
import static com.hg.gunsandglory.harness.GameHarness.shownDialog;
import static com.hg.gunsandglory.harness.GameHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hg.android.dlc.BillingService;
import com.hg.gunsandglory.datastorage.UserProfile;
import com.hg.gunsandglory.game.Playfield;
import com.hg.gunsandglory.harness.GameHarness;
import com.hg.gunsandglory.harness.GameTest;
import com.hg.gunsandglory.levelpacks.LevelPack;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import jp.ixrono.gunsandglory.gp.R;

/** The buy dialogs over the store stand-in, as a user taps them. */
public class InAppPurchaseTest extends GameTest {
  /**
   * Set by the test before buy is first called, because buy reads strings, the last page name and
   * the owned items from this activity.
   */
  private GameActivity game;

  /** Answers the buy question shown now with OK: the store answers unpaid and nothing unlocks. */
  private void buy(int question) {
    // Checks that the question matches the expected string before OK is tapped, so a prompt for
    // the wrong item fails here and not later.
    assertEquals(game.getString(question), ((TextView) shownDialog().findViewById(R.id.question_dialog_text)).getText().toString());
    tap(shownDialog().findViewById(R.id.dialog_ok));
    // The page name records the store's reply, and the reply expected here is a cancel by the
    // user, which must not add anything to the owned items.
    assertEquals(game.getPackageName() + "/iap/response_fail_user_canceled", game.getLastPageName());
    assertTrue(game.mOwnedItems.isEmpty());
    assertFalse(UserProfile.getCurrentProfile().isEverythingUnlocked());
  }

  /**
   * Sends one key event straight to the running activity, as a key down or key up depending on
   * action. It then lets the harness run drawn frames for 800, so the screen or dialog the key
   * changes is in place before the next tap.
   */
  private static void key(int action, int code) {
    KeyEvent event = new KeyEvent(action, code);
    if (action == KeyEvent.ACTION_DOWN) {
      GameActivity.getInstance().onKeyDown(code, event);
    } else {
      GameActivity.getInstance().onKeyUp(code, event);
    }
    GameHarness.runDrawn(800);
  }

  @Test
  public void buyDialogsAreAnsweredUnpaidUntilATestReportsThePurchase() {
    game = GameHarness.startGame(MainMenuScreenActivity.class);
    // Waits, up to 5000, for the billing check to report support before any buy button is tapped.
    // The preference checked next shows that the app's database setup has also run.
    GameHarness.runUntil(game::isInAppBillingSupported, 5000);
    assertTrue(game.getPreferences(0).getBoolean("db_initialized", false));
    tap(R.id.ms_start_button);
    tap(R.id.map_button_buy_unlock);
    buy(R.string.T_IAP_UNLOCK_STATE);
    // Inside the first state, the same unlock button asks the same question.
    tap(R.id.map_button_00);
    tap(R.id.map_button_buy_unlock);
    buy(R.string.T_IAP_UNLOCK_STATE);
    // Back leaves the level screen, so the state button is tapped again to re-enter it.
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    tap(R.id.map_button_00);
    ImageButton level5 = current().findViewById(R.id.map_button_level_5);
    tap(level5);
    buy(R.string.T_IAP_UNLOCK_LEVEL);
    // The fifth level keeps its lock drawable because the purchase brought nothing.
    assertNotNull(level5.getDrawable());

    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    tap(R.id.map_button_00);
    tap(R.id.map_button_level_1);
    tap(shownDialog().findViewById(R.id.level_overview_dialog_play_button));
    // The game surface is created by hand at 800 by 480 so the playfield starts and the difficulty
    // dialog can appear.
    GameHarness.holderOf(Playfield.instance).create(800, 480);
    GameHarness.runUntil(() -> shownDialog() != null, 10000);
    Dialog difficulty = shownDialog();
    GameHarness.runDrawn(500);
    tap(difficulty.findViewById(R.id.dialog_btn_difficulty_hard));
    buy(R.string.T_IAP_UNLOCK_DIFFICULTY);
    // A buy that brings nothing leaves the difficulty dialog open, which is why the same dialog's
    // hard button can be tapped again after the purchase.
    assertTrue(difficulty.isShowing());
    assertFalse(UserProfile.getCurrentProfile().isHardModeUnlocked());

    BillingService.testReportPurchased(game, "unlock_all");
    GameHarness.runDrawn(300);
    assertEquals(game.getString(R.string.T_INAPP_THANKS), ShadowToast.getTextOfLatestToast());
    assertTrue(UserProfile.getCurrentProfile().isEverythingUnlocked());
    assertTrue(UserProfile.getCurrentProfile().isHardModeUnlocked());
    tap(difficulty.findViewById(R.id.dialog_btn_difficulty_hard));
    // With hard mode unlocked, the same tap now sets the level pack to hard and no question
    // appears.
    assertEquals(LevelPack.DIFFICULTY_LEVEL_HARD, Playfield.mThread.getLevelPack().getDifficultyLevel());
    GameHarness.runUntil(() -> shownDialog() != null, 10000);
    GameHarness.runDrawn(500);
    tap(shownDialog().findViewById(R.id.dialog_ok));
    // A key up for back opens the dialog with the close button; its confirmation OK leads back to
    // the main menu.
    key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
    tap(shownDialog().findViewById(R.id.ps_close_button));
    tap(shownDialog().findViewById(R.id.dialog_ok));
    assertTrue(current() instanceof MainMenuScreenActivity);

    // a new start takes the item from the purchase database and does not restore again
    GameHarness.stopGame();
    GameHarness.startGame(MainMenuScreenActivity.class);
    GameHarness.runUntil(() -> UserProfile.getCurrentProfile().isEverythingUnlocked(), 5000);
    // Only one toast has been shown in all, so the restart did not show the thanks toast again.
    assertEquals(1, ShadowToast.shownToastCount());
    tap(R.id.ms_start_button);
    assertEquals(View.INVISIBLE, current().findViewById(R.id.map_button_buy_unlock).getVisibility());
    tap(R.id.map_button_00);
    tap(shownDialog().findViewById(R.id.dialog_cancel));
    for (int i = 0; i < 10; i++) {
      // Level button ids are assumed to run consecutively from level 1's id, and a null drawable
      // means the button shows no lock.
      assertNull(((ImageButton) current().findViewById(R.id.map_button_level_1 + i)).getDrawable());
    }
    tap(R.id.map_button_level_10);
    assertNotNull(shownDialog().findViewById(R.id.level_overview_dialog_minimap_preview));
  }
}
