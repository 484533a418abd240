/*
 * Plays the first levels through GameHarness and the LevelTest helpers. It covers starting a
 * level, the countdown and waves, the music, bandit hit points and the drawn frame. It covers the
 * pause dialog's sound, continue, restart and close paths, and touch, d-pad and game-pad keys
 * reaching the game. Camera, maps and the object manager live in static fields of
 * GunsAndGloryThread, so reads that must not race the game thread go through betweenFrames or a
 * lock on Playfield.mThread. A world point maps to the screen as (fine + camera) · realTilesize /
 * TILE. One test builds all 60 maps offline and checks the bandit paths EnemyDirector derives from
 * their streets.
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
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;

import com.hg.gunsandglory.datastorage.BackgroundMap;
import com.hg.gunsandglory.datastorage.BasicMap;
import com.hg.gunsandglory.datastorage.GameDesignData;
import com.hg.gunsandglory.datastorage.UserProfile;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.game.Playfield;
import com.hg.gunsandglory.game.Sound;
import com.hg.gunsandglory.gamelogic.EnemyDirector;
import com.hg.gunsandglory.gamelogic.GameObjectEnemy;
import com.hg.gunsandglory.graphics.BitmapManager;
import com.hg.gunsandglory.harness.GameHarness;
import com.hg.gunsandglory.levelpacks.LevelPack;
import com.hg.gunsandglory.units.GameObjectUnit;

import org.junit.Test;

import jp.ixrono.gunsandglory.gp.R;

/** A level played: its screen, its pause dialog, its input by touch, d-pad and game-pad keys. */
public class GamePlayTest extends LevelTest {

  @Test
  public void playStartsTheLevelWhoseWavesComeOnTheCountdownAndShowOnItsScreen() throws Exception {
    GameHarness.startGame(MainMenuScreenActivity.class);
    openLevel(R.id.map_button_00, R.id.map_button_level_1, 800, 480);
    dialogWith(R.id.dialog_btn_difficulty_easy);
    // The level waits for a difficulty choice before any wave comes.
    assertTrue(GunsAndGloryThread.mWaitStartLevel);
    assertEquals(R.raw.music_new_mexico, Sound.currentBackgroundLoop);
    // the first countdown runs 30 s: its button brings the wave at once
    assertTrue(startWaves(R.id.dialog_btn_difficulty_easy) > 20);
    // On easy, the multiplier comes from row 0 of gameDesignData, and each bandit starts at its
    // design hp times 70 / 100; for example, 150 becomes 105.
    assertEquals(GameDesignData.gameDesignData[0][8], GunsAndGloryThread.ed.enemyHPMultiplier);
    for (GameObjectEnemy e : bandits(2)) {
      assertEquals(GameDesignData.enemyDesignData[e.type - 1][0] * 70 / 100, e.hp);
    }
    // Once waves start, the background music switches to the loop the level pack gives next.
    assertEquals(Playfield.mThread.getLevelPack().getNextLoop(), Sound.currentBackgroundLoop);
    GameHarness.run(2500);
    assertHud(20, 260, 1, 6);

    Bitmap frame;
    // Holding the game thread's lock keeps objects and camera still while the frame and positions
    // are compared.
    synchronized (Playfield.mThread) {
      frame = screenshot("level01-bandits");
      int ts = GunsAndGloryThread.realTilesize;
      int camX = GunsAndGloryThread.cameraX;
      int camY = GunsAndGloryThread.cameraY;
      int shown = 0;
      for (GameObjectEnemy e : GunsAndGloryThread.gom.getEnemies()) {
        Bitmap figure = Bitmap.createBitmap(ts, ts, Bitmap.Config.ARGB_8888);
        // Each bandit's figure is drawn alone to learn its centre colour, and a bandit counts as
        // shown when the frame has that colour at its screen point.
        GameObjectEnemy.drawFigure(new Canvas(figure), new Paint(), e.type, ts / 2, ts / 2, ts / 4, false);
        int x = (e.fineX + camX) * ts / TILE;
        int y = (e.fineY + camY) * ts / TILE;
        if (x > 0 && y > 0 && x < 800 && y < 480 && frame.getPixel(x, y) == figure.getPixel(ts / 2, ts / 2)) {
          shown++;
        }
      }
      assertTrue("bandits drawn", shown > 0);
      Bitmap path = BitmapManager.sharedInstance().getBitmap(R.drawable.tiles_path);
      int street = 0;
      int drawn = 0;
      int black = 0;
      for (int tx = 0; tx < GunsAndGloryThread.bgm.width; tx++) {
        for (int ty = 0; ty < GunsAndGloryThread.bgm.height; ty++) {
          // The screen point of the tile's centre.
          int x = (tx * TILE + TILE / 2 + camX) * ts / TILE;
          int y = (ty * TILE + TILE / 2 + camY) * ts / TILE;
          int mask = GunsAndGloryThread.bgm.getStreet(tx, ty);
          black += frame.getPixel(x, y) == 0xFF000000 ? 1 : 0;
          if (mask > 0) {
            street++;
            // tiles_path is a 4×4 sheet: the street mask picks column mask % 4 and row mask / 4,
            // and that cell's centre pixel is compared; for example, mask 6 gives column 2, row 1.
            int fw = path.getWidth() / 4;
            int fh = path.getHeight() / 4;
            drawn += frame.getPixel(x, y) == path.getPixel(mask % 4 * fw + fw / 2, mask / 4 * fh + fh / 2) ? 1 : 0;
          }
        }
      }
      // the map fills its tiles; the star's outline and digits may darken a few
      assertTrue("map drawn: " + black + " black", black < 5);
      // Up to a quarter of the street tiles may differ from their sheet cell.
      assertTrue("street drawn: " + drawn + " of " + street, drawn > street * 3 / 4);
    }
    assertEquals(0xFF000000, frame.getPixel(2, 240));
  }

  @Test
  public void backPausesTheGameWhoseDialogResumesRestartsAndCloses() {
    GameHarness.startGame(MainMenuScreenActivity.class);
    openLevel(R.id.map_button_00, R.id.map_button_level_1, 800, 480);
    startWaves(R.id.dialog_btn_difficulty_easy);
    GameObjectEnemy bandit = bandits(1).get(0);

    // The back key pauses the game and opens the pause dialog.
    key(KeyEvent.KEYCODE_BACK);
    Dialog pause = dialogWith(R.id.ps_continue_button);
    tap(pause.findViewById(R.id.ps_sound_button));
    assertFalse(UserProfile.getCurrentProfile().isSoundEnabled());
    tap(pause.findViewById(R.id.ps_sound_button));
    assertTrue(UserProfile.getCurrentProfile().isSoundEnabled());
    // the dialog's window takes the focus: the game stops and keeps the level as a saved game
    GameHarness.windowFocus(false);
    runUntil(() -> UserProfile.getCurrentProfile().getSaveGameStatus(0) == 1, 3000);
    // distance grows as the bandit walks, so an unchanged value after 500 ms shows the game has
    // stopped.
    int walked = bandit.distance;
    GameHarness.run(500);
    assertEquals(walked, bandit.distance);
    tap(pause.findViewById(R.id.ps_continue_button));
    assertNull(shownDialog());
    GameHarness.windowFocus(true);
    runUntil(() -> bandit.distance > walked, 3000);

    // The button on the game screen opens the same pause dialog.
    tap(GameHarness.find(current().findViewById(R.id.game_screen), Button.class));
    tap(dialogWith(R.id.ps_restart_button).findViewById(R.id.ps_restart_button));
    Dialog question = dialogWith(R.id.question_dialog_text);
    assertEquals(current().getString(R.string.T_MENU_RESTART_QUESTION), text(question, R.id.question_dialog_text));
    tap(question.findViewById(R.id.dialog_ok));
    // After confirming the restart, the difficulty choice comes back with no bandits and the HUD
    // as at the start.
    dialogWith(R.id.dialog_btn_difficulty_easy);
    assertTrue(betweenFrames(() -> GunsAndGloryThread.gom.getEnemies().isEmpty()));
    assertHud(20, 260, 1, 6);

    startWaves(R.id.dialog_btn_difficulty_medium);
    bandits(1);
    // The game-pad start key opens the pause dialog too.
    key(KeyEvent.KEYCODE_BUTTON_START);
    tap(dialogWith(R.id.ps_close_button).findViewById(R.id.ps_close_button));
    question = dialogWith(R.id.question_dialog_text);
    assertEquals(current().getString(R.string.T_MENU_CLOSE_QUESTION), text(question, R.id.question_dialog_text));
    tap(question.findViewById(R.id.dialog_ok));
    assertTrue(current() instanceof MainMenuScreenActivity);
    // Closing returns to the menu with the game thread stopped and the saved game kept.
    assertFalse(Playfield.mThread != null && Playfield.mThread.isAlive());
    assertEquals(1, UserProfile.getCurrentProfile().getSaveGameStatus(0));
  }

  @Test
  public void touchAndDpadReachTheGame() {
    GameHarness.startGame(MainMenuScreenActivity.class);
    // a screen smaller than the map: the camera scrolls
    openLevel(R.id.map_button_00, R.id.map_button_level_1, 480, 320);
    startWaves(R.id.dialog_btn_difficulty_easy);
    GameHarness.run(500);
    int camX = GunsAndGloryThread.cameraX;
    int camY = GunsAndGloryThread.cameraY;
    touch(300, 200, 200, 150);
    // Dragging the finger left and up moves the map with it, lowering both camera offsets.
    assertTrue(GunsAndGloryThread.cameraX < camX && GunsAndGloryThread.cameraY < camY);
    // camMinX is scaled by TILE / realTilesize so it is in the same units as cameraX.
    assertTrue(GunsAndGloryThread.cameraX >= GunsAndGloryThread.camMinX * TILE / GunsAndGloryThread.realTilesize);

    // a tap on a waiting gunman asks to hire him
    GameObjectUnit unit = betweenFrames(() -> waitingUnitOnScreen(480, 320));
    int ts = GunsAndGloryThread.realTilesize;
    // The unit's world point converted to screen pixels; -1 makes this a tap with no drag.
    touch((unit.fineX + GunsAndGloryThread.cameraX) * ts / TILE, (unit.fineY + GunsAndGloryThread.cameraY) * ts / TILE, -1, -1);
    Dialog hire = dialogWith(R.id.ask_for_hire_dialog_hire_price_text_value);
    assertEquals(unit, GunsAndGloryThread.askedForHireUnit);
    tap(hire.findViewById(R.id.dialog_cancel));
    assertNull(shownDialog());

    // the d-pad: the first key shows the cursor on the screen's middle, the next ones step it,
    // the centre key taps
    key(KeyEvent.KEYCODE_DPAD_UP);
    // The cursor starts on the tile under the screen centre (240, 160), converted to fine units,
    // shifted by the camera and divided by TILE.
    int cursorX = (240 * TILE / ts - GunsAndGloryThread.cameraX) / TILE;
    int cursorY = (160 * TILE / ts - GunsAndGloryThread.cameraY) / TILE;
    // One key per tile moves toward the unit's column and then its row; the loop variable only
    // counts the steps, and the direction is fixed by the start tile's side.
    for (int i = cursorX; i != unit.fineX / TILE; i += Integer.signum(unit.fineX / TILE - cursorX)) {
      key(unit.fineX / TILE > cursorX ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
    }
    for (int i = cursorY; i != unit.fineY / TILE; i += Integer.signum(unit.fineY / TILE - cursorY)) {
      key(unit.fineY / TILE > cursorY ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
    }
    // Enter acts as the centre key and taps the tile under the cursor.
    key(KeyEvent.KEYCODE_ENTER);
    dialogWith(R.id.ask_for_hire_dialog_hire_price_text_value);
    assertEquals(unit, GunsAndGloryThread.askedForHireUnit);
  }

  @Test
  public void banditsEnterEachStreetOffTheMapAndWalkItTileByTileToAnExitOffTheMap() {
    // Registering the level packs lets BasicMap load every level without a running game.
    LevelPack.registerLevelPacks();
    for (int level = 1; level <= 60; level++) {
      BackgroundMap bgm = new BackgroundMap(new BasicMap(level));
      EnemyDirector ed = new EnemyDirector();
      ed.setStreets(bgm);
      assertTrue(ed.pathX.length > 0 && ed.pathX.length == bgm.streetPath.length);
      for (int s = 0; s < ed.pathX.length; s++) {
        int[] px = ed.pathX[s];
        int[] py = ed.pathY[s];
        int n = px.length;
        String at = "level " + level + " street " + s;
        // A path is the street's tiles plus one point before and one after them.
        assertEquals(at, bgm.streetPath[s].length + 2, n);
        for (int i = 1; i < n; i++) {
          // Each step moves exactly one TILE along one axis, so bandits walk tile by tile.
          assertEquals(at + " step " + i, TILE, Math.abs(px[i] - px[i - 1]) + Math.abs(py[i] - py[i - 1]));
          if (i < n - 1) {
            // Interior points are the street tiles' centres, one index behind because of the entry
            // point.
            assertEquals(at, bgm.streetPath[s][i - 1][0] * TILE + TILE / 2, px[i]);
            assertEquals(at, bgm.streetPath[s][i - 1][1] * TILE + TILE / 2, py[i]);
          }
        }
        for (int end : new int[] {0, n - 1}) {
          // An end lying on or beyond any edge counts as off the map.
          boolean onMap = px[end] > 0 && py[end] > 0 && px[end] < bgm.width * TILE && py[end] < bgm.height * TILE;
          assertFalse(at + " end " + end, onMap);
        }
      }
    }
  }

  /**
   * Finds an unhired unit of type below 40 at least a tile inside the screen's sides and top,
   * three tiles above its bottom and outside the minimap, so a tap at its point reaches the unit.
   */
  private static GameObjectUnit waitingUnitOnScreen(int width, int height) {
    int ts = GunsAndGloryThread.realTilesize;
    for (GameObjectUnit u : GunsAndGloryThread.gom.getUnits()) {
      int x = (u.fineX + GunsAndGloryThread.cameraX) * ts / TILE;
      int y = (u.fineY + GunsAndGloryThread.cameraY) * ts / TILE;
      if (!u.isHired() && u.unitType < 40 && x > ts && y > ts && x < width - ts && y < height - 3 * ts
          && !GunsAndGloryThread.mMinimap.contains(x, y)) {
        return u;
      }
    }
    throw new AssertionError("no waiting unit on screen");
  }

  /** A touch at (x0, y0), dragged to (x1, y1) unless x1 < 0. */
  private static void touch(int x0, int y0, int x1, int y1) {
    // All events share one down time: five moves 20 ms apart split the drag into equal steps, and
    // the up comes 150 ms after the down, at the drag's end or at the start point for a tap.
    long t = SystemClock.uptimeMillis();
    GameActivity game = GameActivity.getInstance();
    game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
    if (x1 >= 0) {
      for (int i = 1; i <= 5; i++) {
        game.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
            x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
      }
    }
    game.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1 < 0 ? x0 : x1, y1 < 0 ? y0 : y1, 0));
    // Gives the game half a second to act on the touch before the caller checks.
    GameHarness.run(500);
  }
}
