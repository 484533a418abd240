package com.hg.gunsandglory;

import static com.hg.gunsandglory.game.GunsAndGloryThread.TILE;
import static com.hg.gunsandglory.harness.GameHarness.current;
import static com.hg.gunsandglory.harness.GameHarness.runUntil;
import static com.hg.gunsandglory.harness.GameHarness.shownDialog;
import static com.hg.gunsandglory.harness.GameHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hg.gunsandglory.datastorage.UserProfile;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.game.Playfield;
import com.hg.gunsandglory.gamelogic.GameObjectEnemy;
import com.hg.gunsandglory.harness.GameHarness;
import com.hg.gunsandglory.harness.GameTest;
import com.hg.gunsandglory.units.GameObjectUnit;
import com.hg.gunsandglory.widget.ImageTextView;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.function.Supplier;

import jp.ixrono.gunsandglory.gp.R;

/** What the tests of a level share: opening it as a user does, its dialogs, the game thread. */
public abstract class LevelTest extends GameTest {
  /** The game thread and the dialog flag of a test go with it, as with the process of a game. */
  @After
  public void endGameThread() throws InterruptedException {
    // Closing it under its own monitor and notifying there wakes the thread if it waits on that
    // monitor, so it sees the close and ends.
    GunsAndGloryThread thread = Playfield.mThread;
    if (thread != null) {
      synchronized (thread) {
        thread.close();
        thread.notify();
      }
      // Joined so that no frame of this test is still running when the next test sets the shared
      // statics.
      thread.join();
    }
    // The flag is static and outlives the activity, so it is cleared for the next test.
    GameScreenActivity.displayDialog = false;
  }

  /** From the main menu: Start, the state, the level's button, Play; the surface comes up. */
  static void openLevel(int stateButton, int levelButton, int width, int height) {
    tap(R.id.ms_start_button);
    tap(stateButton);
    tap(levelButton);
    // The Play button sits in the level overview dialog, not in the activity.
    tap(dialogWith(R.id.level_overview_dialog_play_button).findViewById(R.id.level_overview_dialog_play_button));
    assertTrue(current() instanceof GameScreenActivity);
    // The playfield gets a surface of this size; the level's pixel positions depend on it.
    GameHarness.holderOf(Playfield.instance).create(width, height);
  }

  /** Opens the level after the profile's progress reached it, as winning the levels before it does. */
  static void openWon(int stateButton, int level, int levelButton) {
    UserProfile profile = UserProfile.getCurrentProfile();
    // For example, level 12 is state 1: state 0 is marked finished up to level 10 and state 1 up
    // to level 11. Level 11 needs only the first mark, and level 1 needs neither.
    int state = (level - 1) / 10;
    if (state > 0) {
      profile.setLevelFinished(state - 1, state * 10);
    }
    if (level % 10 != 1) {
      profile.setLevelFinished(state, level - 1);
    }
    openLevel(stateButton, levelButton, 800, 480);
  }

  /** The dialog showing the view, the one shown last first. */
  static Dialog showing(int viewId) {
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    // Newest first, so a dialog opened over another wins.
    for (int i = dialogs.size() - 1; i >= 0; i--) {
      // The shown list keeps dismissed dialogs too, so only those still showing count.
      if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(viewId) != null) {
        return dialogs.get(i);
      }
    }
    return null;
  }

  /** Waits for the dialog showing the view and for its fade-in, which ends as it is drawn. */
  static Dialog dialogWith(int viewId) {
    runUntil(() -> showing(viewId) != null, 10000);
    // The fade-in advances only while drawn, so taps before it ends could reach a dialog still
    // fading in.
    GameHarness.runDrawn(800);
    return showing(viewId);
  }

  static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  static String hud(int id) {
    return ((ImageTextView) current().findViewById(id)).getNumberString();
  }

  /** The difficulty's button, then OK on the wave message: the first countdown runs. */
  static void beginLevel(int difficultyButton) {
    tap(dialogWith(R.id.dialog_btn_difficulty_easy).findViewById(difficultyButton));
    tap(dialogWith(R.id.dialog_general_message_text).findViewById(R.id.dialog_ok));
  }

  /** beginLevel, then the countdown is tapped: its seconds then. */
  static int startWaves(int difficultyButton) {
    beginLevel(difficultyButton);
    // The countdown shows only after the wave message is answered.
    runUntil(() -> current().findViewById(R.id.gs_wave_countdown_text).getVisibility() == View.VISIBLE, 5000);
    int seconds = Integer.parseInt(hud(R.id.gs_wave_countdown_text));
    tap(current().findViewById(R.id.gs_wave_countdown_text));
    return seconds;
  }

  /** A finger's tap on the screen point, as Android delivers it to the game's window. */
  static void tapAt(int x, int y) {
    long t = SystemClock.uptimeMillis();
    // Both events share the down time t; the up comes 100 ms later, as a short tap.
    GameActivity.getInstance().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    GameActivity.getInstance().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    GameHarness.run(400);
  }

  /** A tap on the map tile of the unit, which must be on the screen. */
  static GameObjectUnit tapUnit(int tileX, int tileY) {
    // Read under the game thread's monitor, so no frame changes the objects mid-lookup.
    GameObjectUnit unit = betweenFrames(() -> GunsAndGloryThread.gom.getUnitAtTile(tileX, tileY));
    int ts = GunsAndGloryThread.realTilesize;
    // Fine units plus camera, scaled from TILE units per tile to realTilesize pixels: with the
    // camera at 0, fineX = 4 * TILE + TILE / 2 and ts = 48 give x = 216.
    tapAt((unit.fineX + GunsAndGloryThread.cameraX) * ts / TILE, (unit.fineY + GunsAndGloryThread.cameraY) * ts / TILE);
    return unit;
  }

  /** Waits until the bandits on the street are so many. */
  static List<GameObjectEnemy> bandits(int count) {
    // The count is read under the monitor on every poll.
    runUntil(() -> betweenFrames(() -> GunsAndGloryThread.gom.getEnemies().size()) >= count, 10000);
    return betweenFrames(() -> GunsAndGloryThread.gom.getEnemies());
  }

  /** Runs on the game thread's monitor, between two of its frames. */
  static <T> T betweenFrames(Supplier<T> r) {
    synchronized (Playfield.mThread) {
      return r.get();
    }
  }

  static void betweenFrames(Runnable r) {
    betweenFrames(() -> {
      r.run();
      return null;
    });
  }

  /** Sends the bandit to the end of its street, where it gets through. */
  static void toStreetEnd(GameObjectEnemy e) {
    // One fine unit short of the last path point: a street of 12 points gives 11 * TILE - 1.
    betweenFrames(() -> e.distance = (GunsAndGloryThread.ed.pathX[e.street].length - 1) * TILE - 1);
  }

  /** A key pressed and released, delivered to the game's window. */
  static void key(int code) {
    GameActivity.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    GameActivity.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    GameHarness.run(150);
  }

  /** The screen as a user sees it: the game's last frame, the window over it, a dialog on top. */
  static Bitmap screenshot(String name) throws Exception {
    Bitmap frame = GameHarness.holderOf(Playfield.instance).lastFrame;
    // A copy, so drawing the HUD leaves the returned frame as the game drew it.
    Bitmap out = frame.copy(Bitmap.Config.ARGB_8888, true);
    Canvas c = new Canvas(out);
    ViewGroup hud = current().findViewById(R.id.game_screen);
    for (int i = 0; i < hud.getChildCount(); i++) {
      View v = hud.getChildAt(i);
      // The playfield's picture is already the frame; drawing it again would cover it.
      if (!(v instanceof Playfield) && v.getVisibility() == View.VISIBLE) {
        c.save();
        c.translate(v.getLeft(), v.getTop());
        v.draw(c);
        c.restore();
      }
    }
    Dialog dialog = shownDialog();
    if (dialog != null) {
      View decor = dialog.getWindow().getDecorView();
      // Centred like a dialog window: on 800 x 480 a 400 x 200 decor goes at (200, 140).
      c.translate((out.getWidth() - decor.getWidth()) / 2f, (out.getHeight() - decor.getHeight()) / 2f);
      decor.draw(c);
    }
    GameHarness.writePng(out, new File("target/screens/" + name + ".png"));
    return frame;
  }

  static void assertHud(int lives, int cash, int wave, int maxWave) {
    assertEquals(lives, GunsAndGloryThread.lives);
    assertEquals(String.valueOf(cash), hud(R.id.gs_dollars_text));
    // Waves show as two digits: wave 3 is "03".
    assertEquals(String.format("%02d", wave), hud(R.id.gs_current_wave_text));
    assertEquals(String.format("%02d", maxWave), hud(R.id.gs_max_wave_text));
  }
}
