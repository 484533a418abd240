/*
 * Plays levels to their end through the game thread's static state. Bandits are killed by hitting
 * them for their full hp or walked to the street end, and the test reads cash, lives, kill counts
 * and the dialogs that follow. Kill rewards come from the enemy design table, and stats pictures
 * are compared pixel by pixel with a freshly drawn FinalDialogStatImage. Tests that need a quick
 * win swap in a single short wave in place of a level's wave data and restore it in finally,
 * because GameDesignData is static and later tests read it. Other tests stop and restart the app
 * to check that highscores, unlocks, open levels and a saved game survive the restart.
 */
package com.hg.gunsandglory;

import static com.hg.gunsandglory.harness.GameHarness.current;
import static com.hg.gunsandglory.harness.GameHarness.runUntil;
import static com.hg.gunsandglory.harness.GameHarness.shownDialog;
import static com.hg.gunsandglory.harness.GameHarness.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.hg.gunsandglory.datastorage.GameDesignData;
import com.hg.gunsandglory.datastorage.UserProfile;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.game.Playfield;
import com.hg.gunsandglory.gamelogic.GameObjectEnemy;
import com.hg.gunsandglory.harness.GameHarness;
import com.hg.gunsandglory.levelpacks.LevelPack;
import com.hg.gunsandglory.units.GameObjectUnit;
import com.hg.gunsandglory.widget.FinalDialogStatImage;
import com.hg.gunsandglory.widget.ImageTextView;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import jp.ixrono.gunsandglory.gp.R;

/** A level won or lost, its stats and highscore, the progress kept, a level left and continued. */
public class LevelEndTest extends LevelTest {
  /**
   * Rows are indexed by bandit type minus one. As the assertions below use them, column 2 is the
   * cash a kill pays, column 3 is the lives lost when the bandit gets through, and column 0 is the
   * base hp that a level's percentage scales.
   */
  private static final int[][] ENEMY = GameDesignData.enemyDesignData;

  /**
   * Compares pixels with sameAs rather than comparing drawable objects, because the dialog holds
   * its own BitmapDrawable instance.
   */
  private static boolean portrait(Dialog dialog, int drawable) {
    Bitmap shown = ((BitmapDrawable) dialog.findViewById(R.id.dialog_portrait).getBackground()).getBitmap();
    return shown.sameAs(((BitmapDrawable) dialog.getContext().getDrawable(drawable)).getBitmap());
  }

  /** The stats picture as it would be drawn with these kills and the cash they paid. */
  private static boolean statsShow(Dialog dialog, int... kills) {
    // Needs at least seven kill counts, one per bandit kind. Each kind's cash is its kills times
    // its row's reward; for example, 2 kills of a kind paying 10 give 20.
    View shown = dialog.findViewById(R.id.dialog_final_stats_image);
    FinalDialogStatImage expected = new FinalDialogStatImage(dialog.getContext(), null);
    int[] cash = new int[7];
    for (int i = 0; i < 7; i++) {
      cash[i] = kills[i] * ENEMY[i][2];
    }
    expected.setImages(kills[0], kills[1], kills[2], kills[3], kills[4], kills[5], kills[6],
        cash[0], cash[1], cash[2], cash[3], cash[4], cash[5], cash[6]);
    // The fresh view is laid out at the shown view's size so both draw into bitmaps of the same
    // dimensions, which sameAs requires before it compares any pixels.
    expected.layout(0, 0, shown.getWidth(), shown.getHeight());
    Bitmap a = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
    Bitmap b = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
    shown.draw(new Canvas(a));
    expected.draw(new Canvas(b));
    return a.sameAs(b);
  }

  /**
   * Returns a new bitmap on each call, so a snapshot taken earlier can be compared with a later
   * one.
   */
  private static Bitmap star() {
    return betweenFrames(() -> {
      Bitmap star = Bitmap.createBitmap(800, 100, Bitmap.Config.ARGB_8888);
      GunsAndGloryThread.mSheriffStar.draw(new Canvas(star));
      return star;
    });
  }

  /** Kills every bandit on the street through its hits. */
  private static void killAll() {
    // Hitting each bandit for exactly its current hp empties it, so every kill goes through the
    // normal reward and kill-count path.
    betweenFrames(() -> {
      for (GameObjectEnemy e : GunsAndGloryThread.gom.getEnemies()) {
        e.hit(e.hp);
      }
    });
  }

  @Test
  public void banditsPayWhenKilledCostLivesWhenThroughAndTheLostLevelShowsItsStatsAndRestarts() throws Exception {
    GameHarness.startGame(MainMenuScreenActivity.class);
    // A high stored score for level 1 keeps this run's score below it, so the lost stats dialog
    // shows no highscore line.
    GunsAndGloryApp.getApplication().setHighscore(1, 100000);
    openLevel(R.id.map_button_00, R.id.map_button_level_1, 800, 480);
    startWaves(R.id.dialog_btn_difficulty_easy);
    List<GameObjectEnemy> wave = bandits(4);
    // the first wave's kinds as the level's design data has them
    assertEquals("[1, 1, 2, 2]", wave.stream().map(e -> e.type).sorted().collect(Collectors.toList()).toString());

    GameObjectEnemy killed = wave.get(0);
    // Both the spendable cash and the total earned cash must rise by the same reward.
    int[] before = {GunsAndGloryThread.cash, GunsAndGloryThread.cashMade};
    betweenFrames(() -> killed.hit(killed.hp));
    // A type 2 bandit reads row 1, because the design rows and the kill list both start at type 1.
    int reward = ENEMY[killed.type - 1][2];
    assertEquals(before[0] + reward, GunsAndGloryThread.cash);
    assertEquals(before[1] + reward, GunsAndGloryThread.cashMade);
    assertEquals(1, GunsAndGloryThread.ed.enemyKillList[killed.type - 1]);
    // Gives the HUD time to redraw the dollar text before it is read.
    GameHarness.run(100);
    assertEquals(String.valueOf(GunsAndGloryThread.cash), hud(R.id.gs_dollars_text));

    Bitmap star = star();
    GameObjectEnemy through = wave.get(1);
    toStreetEnd(through);
    runUntil(() -> !through.isAlive(), 3000);
    // The level starts with 20 lives on easy, so a bandit whose row costs 2 lives would leave 18.
    assertEquals(20 - ENEMY[through.type - 1][3], GunsAndGloryThread.lives);
    // the star shows the lives left
    Bitmap starNow = star();
    assertFalse(star.sameAs(starNow));
    // Setting the HUD again to the same lives leaves the star as it was, which shows the change
    // above came from the lives update itself.
    betweenFrames(() -> Playfield.instance.setLivesHud(GunsAndGloryThread.lives));
    assertTrue(star().sameAs(starNow));

    // the wave's last bandit gone pays the wave's bonus
    int cash = GunsAndGloryThread.cash + ENEMY[wave.get(2).type - 1][2] + ENEMY[wave.get(3).type - 1][2];
    killAll();
    assertEquals(cash + GameDesignData.gameDesignData[0][6], GunsAndGloryThread.cash);

    // the next wave's bandit gets through the last life
    tap(current().findViewById(R.id.gs_wave_countdown_text));
    GameObjectEnemy last = bandits(1).get(0);
    // Set between frames to 1, so this single bandit ends the level whatever its row costs.
    betweenFrames(() -> GunsAndGloryThread.lives = 1);
    toStreetEnd(last);
    Dialog stats = dialogWith(R.id.dialog_final_stats_image);
    screenshot("level01-lost");
    assertEquals(0, GunsAndGloryThread.lives);
    assertEquals(current().getString(R.string.T_STATS_LOST), text(stats, R.id.dialog_final_heading));
    assertEquals(current().getString(R.string.T_STATS_TRY_AGAIN), text(stats, R.id.dialog_final_stats_play_again_text));
    assertEquals(View.GONE, stats.findViewById(R.id.dialog_final_stats_highscore_text).getVisibility());
    assertTrue(portrait(stats, R.drawable.portrait_sheriff));
    // Cloned because OK on the stats dialog clears the kill list, as the check after the restart
    // shows.
    int[] kills = GunsAndGloryThread.ed.enemyKillList.clone();
    // The three kills are wave entries 0, 2 and 3, all of kinds 1 and 2. The two bandits that got
    // through are not counted.
    assertEquals(3, kills[0] + kills[1]);
    assertTrue(statsShow(stats, kills));

    tap(stats.findViewById(R.id.dialog_ok));
    dialogWith(R.id.dialog_btn_difficulty_easy);
    // The restarted level is back at 20 lives, 260 cash and wave 1 of 6, in the order lives, cash,
    // wave and wave count.
    assertHud(20, 260, 1, 6);
    assertArrayEquals(new int[7], GunsAndGloryThread.ed.enemyKillList);
    assertTrue(GunsAndGloryThread.gom.getEnemies().isEmpty());
  }

  @Test
  public void aWonLevelShowsItsKillsTakesTheHighscoresNameStartsTheNextAndStaysFinished() throws Exception {
    int[][] waves = GameDesignData.waveData[1];
    // one short wave, so the level is won soon
    GameDesignData.waveData[1] = new int[][] {{2, 1, 0, 0, 0, 0, 0}};
    // Declared outside try because the checks after the restart compare the stored highscore with
    // it.
    int score;
    try {
      GameHarness.startGame(MainMenuScreenActivity.class);
      UserProfile profile = UserProfile.getCurrentProfile();
      // Finishing level 1 of state 0 opens level 2.
      profile.setLevelFinished(0, 1);
      profile.setDefaultHighscoreName("Wyatt");
      openLevel(R.id.map_button_00, R.id.map_button_level_2, 800, 480);
      startWaves(R.id.dialog_btn_difficulty_medium);
      // The single wave {2, 1, 0, ...} brings two bandits of type 1 and one of type 2, three in
      // all, which matches the stats checked below.
      bandits(3);
      killAll();
      Dialog stats = dialogWith(R.id.dialog_final_stats_image);
      screenshot("level02-won");
      assertEquals(current().getString(R.string.T_STATS_WON), text(stats, R.id.dialog_final_heading));
      assertEquals(current().getString(R.string.T_NEW_HIGHSCORE), text(stats, R.id.dialog_final_stats_highscore_text));
      assertEquals(View.GONE, stats.findViewById(R.id.dialog_final_stats_play_again_text).getVisibility());
      assertEquals(View.INVISIBLE, stats.findViewById(R.id.dialog_cancel).getVisibility());
      assertTrue(portrait(stats, R.drawable.portrait_pedro));
      assertTrue(statsShow(stats, 2, 1, 0, 0, 0, 0, 0));
      assertTrue(profile.isLevelFinished(0, 2) && profile.isLevelAvailable(0, 3));
      // winning the second level unlocks the Mexican
      assertEquals(2, profile.pendingUnlockDialogPeek());
      // The score stored as the highscore is the cash left plus the cash made.
      score = GunsAndGloryThread.cash + GunsAndGloryThread.cashMade;

      tap(stats.findViewById(R.id.dialog_ok));
      Dialog name = dialogWith(R.id.dialog_new_highscore_name_edit_text);
      EditText edit = name.findViewById(R.id.dialog_new_highscore_name_edit_text);
      assertEquals("Wyatt", edit.getText().toString());
      // The surrounding spaces are trimmed when saved, so both the highscore name and the
      // profile's default become the name without spaces.
      edit.setText(" Doc ");
      tap(name.findViewById(R.id.dialog_ok));
      // Highscores are keyed by level number, starting at 1.
      assertEquals(score, GunsAndGloryApp.getApplication().getHighscore(2));
      assertEquals("Doc", GunsAndGloryApp.getApplication().getHighscoreNames(2));
      assertEquals("Doc", profile.getDefaultHighscoreName());
      dialogWith(R.id.dialog_btn_difficulty_easy);
      assertEquals(3, LevelPack.getLevel(false));
      // The next level's HUD comes from design row 2 (level 3 minus one): column 1 gives the lives
      // and column 0 the cash.
      assertHud(GameDesignData.gameDesignData[2][1], GameDesignData.gameDesignData[2][0], 1, GameDesignData.waveData[2].length);
    } finally {
      GameDesignData.waveData[1] = waves;
    }

    // the app ends and starts again: the unlock, the highscore and the open levels are kept
    endGameThread();
    GameHarness.stopGame();
    GunsAndGloryApp.getApplication().mHighscore = null;
    GunsAndGloryApp.getApplication().mHighscoreNames = null;
    GameHarness.startGame(MainMenuScreenActivity.class);
    tap(R.id.ms_start_button);
    Activity map = current();
    Dialog unlock = dialogWith(R.id.dialog_general_message_text);
    assertEquals(map.getString(R.string.T_UNIT_UNLOCK_MEXICAN), text(unlock, R.id.dialog_general_message_text));
    tap(unlock.findViewById(R.id.dialog_ok));
    tap(R.id.map_button_00);
    for (int i = 0; i < 10; i++) {
      ImageButton button = current().findViewById(R.id.map_button_level_1 + i);
      // Only levels 1 to 3 lack a lock: levels 1 and 2 are finished and level 3 is the next one
      // open.
      assertEquals("level " + (i + 1) + " locked", i > 2, button.getDrawable() != null);
    }
    tap(R.id.map_button_level_2);
    Dialog overview = shownDialog();
    assertEquals("Doc", text(overview, R.id.level_overview_dialog_highscore_name_text));
    ImageTextView highscore = overview.findViewById(R.id.level_overview_dialog_highscore_image_text);
    // The image text shows the score as a dollar sign, a space and the number.
    assertEquals("$ " + score, highscore.getNumberString());
  }

  @Test
  public void theTenthLevelWonShowsTheSpecialEndScreenFirstAndOpensHardMode() throws Exception {
    int[][] waves = GameDesignData.waveData[9];
    GameDesignData.waveData[9] = new int[][] {{1, 0, 0, 0, 0, 0, 0}};
    try {
      GameHarness.startGame(MainMenuScreenActivity.class);
      UserProfile profile = UserProfile.getCurrentProfile();
      // Finishing level 9 of state 0 opens level 10.
      profile.setLevelFinished(0, 9);
      GunsAndGloryApp.getApplication().setHighscore(10, 100000);
      openLevel(R.id.map_button_00, R.id.map_button_level_10, 800, 480);
      // hard is locked until the first state is won
      tap(dialogWith(R.id.dialog_btn_difficulty_hard).findViewById(R.id.dialog_btn_difficulty_hard));
      Dialog locked = dialogWith(R.id.question_dialog_text);
      assertEquals(current().getString(R.string.T_IAP_UNLOCK_DIFFICULTY), text(locked, R.id.question_dialog_text));
      tap(locked.findViewById(R.id.dialog_cancel));
      startWaves(R.id.dialog_btn_difficulty_medium);
      GameObjectEnemy bandit = bandits(1).get(0);
      // A type 1 bandit's hp is its base hp times level 10's percentage column, divided by 100 in
      // integer arithmetic, so the result rounds down.
      assertEquals(ENEMY[0][0] * GameDesignData.gameDesignData[9][9] / 100, bandit.hp);
      killAll();

      // The end-of-campaign message comes before the stats dialog, and the hard-mode and finished
      // flags are already set by then.
      Dialog end = dialogWith(R.id.dialog_general_message_text);
      screenshot("level10-end");
      assertEquals(current().getString(R.string.T_END_CAMPAIGN), text(end, R.id.dialog_general_message_text));
      assertTrue(portrait(end, R.drawable.portrait_pedro));
      assertTrue(profile.isHardModeUnlocked() && profile.isLevelFinished(0, 10));
      tap(end.findViewById(R.id.dialog_ok));
      Dialog stats = dialogWith(R.id.dialog_final_stats_image);
      assertTrue(statsShow(stats, 1, 0, 0, 0, 0, 0, 0));
      tap(stats.findViewById(R.id.dialog_ok));
      assertTrue(current() instanceof MapSelectionActivity);
      // After the win, state 0 has no saved game.
      assertEquals(0, profile.getSaveGameStatus(0));
    } finally {
      GameDesignData.waveData[9] = waves;
    }
  }

  /** What the saved game keeps: wave, lives, cash, kills, difficulty, bandits and units. */
  private static String level() {
    // Packs everything a saved game restores into one string, so a single equality check compares
    // them all. Bandits and units are listed in the order the object manager holds them, so that
    // order must survive the restore too.
    StringBuilder s = new StringBuilder(LevelPack.getLevel(false) + " wave " + GunsAndGloryThread.wave + " lives "
        + GunsAndGloryThread.lives + " cash " + GunsAndGloryThread.cash + "/" + GunsAndGloryThread.cashMade + " hp "
        + GunsAndGloryThread.ed.enemyHPMultiplier + " kills " + java.util.Arrays.toString(GunsAndGloryThread.ed.enemyKillList));
    for (GameObjectEnemy e : GunsAndGloryThread.gom.getEnemies()) {
      s.append(" bandit ").append(e.type).append(' ').append(e.hp).append(' ').append(e.distance).append(' ').append(e.fineX)
          .append(',').append(e.fineY);
    }
    for (GameObjectUnit u : GunsAndGloryThread.gom.getUnits()) {
      s.append(" unit ").append(u.unitType).append(' ').append(u.fineX).append(',').append(u.fineY).append(' ')
          .append(u.isHired()).append(' ').append(u.upgradeLevel);
    }
    return s.toString();
  }

  @Test
  public void aLevelLeftWhenTheAppStopsContinuesWhereItWasLeftAfterARestart() throws Exception {
    GameHarness.startGame(MainMenuScreenActivity.class);
    openLevel(R.id.map_button_00, R.id.map_button_level_1, 800, 480);
    startWaves(R.id.dialog_btn_difficulty_easy);
    GameObjectEnemy killed = bandits(2).get(0);
    betweenFrames(() -> killed.hit(killed.hp));
    GameHarness.run(1000);

    // the app goes to the background: its surface goes, the game stops and saves the level
    GameHarness.stopGame();
    // Destroying the surface after the activity stops is what triggers the save. The test then
    // waits, up to 3000, for state 0's save status to become 1.
    GameHarness.holderOf(Playfield.instance).destroy();
    runUntil(() -> UserProfile.getCurrentProfile().getSaveGameStatus(0) == 1, 3000);
    String left = level();
    // Two draws are taken after the save; the restored generator must yield the same two numbers,
    // which shows its state was saved with the level.
    int[] random = {GunsAndGloryThread.random.nextInt(1000), GunsAndGloryThread.random.nextInt(1000)};

    // The old game thread is ended so that the new start loads the saved level instead of keeping
    // the running one.
    endGameThread();
    GameHarness.startGame(MainMenuScreenActivity.class);
    tap(R.id.ms_start_button);
    tap(R.id.map_button_00);
    Dialog question = dialogWith(R.id.question_dialog_text);
    assertEquals(current().getString(R.string.T_IA_POPUP_RESUME), text(question, R.id.question_dialog_text));
    tap(question.findViewById(R.id.dialog_ok));
    assertTrue(current() instanceof GameScreenActivity);
    assertEquals(left, level());
    assertArrayEquals(random, new int[] {GunsAndGloryThread.random.nextInt(1000), GunsAndGloryThread.random.nextInt(1000)});

    // the continued level opens with the pause dialog; resumed, its bandits walk on
    GameHarness.holderOf(Playfield.instance).create(800, 480);
    Dialog pause = dialogWith(R.id.ps_continue_button);
    GameObjectEnemy bandit = bandits(1).get(0);
    // The distance is read before continuing, so any increase afterwards shows the bandit is
    // walking.
    int walked = bandit.distance;
    tap(pause.findViewById(R.id.ps_continue_button));
    assertNull(shownDialog());
    runUntil(() -> bandit.distance > walked, 3000);
    assertHud(GunsAndGloryThread.lives, GunsAndGloryThread.cash, 1, 6);
  }

  @Test
  public void aScoreIsANewHighscoreOnlyAboveTheStoredOneWeightedByTheDifficulty() {
    GunsAndGloryApp app = GunsAndGloryApp.getApplication();
    // Builds just enough without an activity: a profile, the registered packs, state 0 level 3,
    // and a thread made with null arguments, whose level pack Playfield.mThread exposes.
    UserProfile.setCurrentProfile(new UserProfile(app, "p"));
    LevelPack.registerLevelPacks();
    LevelPack.setStateCode(0);
    LevelPack.setLevel(3);
    new GunsAndGloryThread(null, app, null);
    LevelPack pack = Playfield.mThread.getLevelPack();
    // The score is 400, from cash 100 plus cash made 300.
    GunsAndGloryThread.cash = 100;
    GunsAndGloryThread.cashMade = 300;
    // Each row is a difficulty, a stored score, and 1 if a new highscore is expected. The rows fit
    // a weighted score of 300 on easy, at most 400 on medium and 600 on hard, and the score counts
    // as new only when it is strictly above the stored one.
    int[][] cases = {{LevelPack.DIFFICULTY_LEVEL_EASY, 299, 1}, {LevelPack.DIFFICULTY_LEVEL_EASY, 300, 0},
        {LevelPack.DIFFICULTY_LEVEL_MEDIUM, 400, 0}, {LevelPack.DIFFICULTY_LEVEL_HARD, 599, 1},
        {LevelPack.DIFFICULTY_LEVEL_HARD, 600, 0}};
    for (int[] c : cases) {
      pack.setDifficultyLevel(c[0]);
      app.setHighscore(3, c[1]);
      assertEquals(c[0] + " vs " + c[1], c[2] == 1, GunsAndGloryThread.checkOnOutputForHighscore(false));
    }
  }
}
