package com.hg.gunsandglory.harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageButton;

import com.hg.android.mg.MoreGamesWebActivity;
import com.hg.gunsandglory.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Host side of the game under Robolectric: starts the app as a launcher would, plays the host's part
 * for started activities, and runs the main looper in simulated time while the game's own threads
 * run in real time.
 */
public final class GameHarness {
  /**
   * Null until startGame has run, so stopGame and windowFocus throw NullPointerException before
   * it; a later startGame replaces it.
   */
  private static ActivityController<GameActivity> gameController;
  /**
   * One bitmap serves as the drawing target for every window in runDrawn; it is replaced only when
   * a window is wider or taller than it.
   */
  private static Bitmap screen;

  private GameHarness() {
  }

  /** Runs the main looper (50 ms of simulated time per step) until the condition holds. */
  public static void runUntil(BooleanSupplier condition, long timeoutMs) {
    // The timeout runs on the wall clock, not the looper's clock, because the condition may wait
    // on the game's own threads, which run in real time.
    long end = System.currentTimeMillis() + timeoutMs;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out after " + timeoutMs + " ms");
      }
      // Each step takes at least 10 ms of real time and moves the looper's clock 50 ms, so
      // simulated time runs up to five times faster than real time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        // The pause gives the game's threads real time between steps.
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // The interrupt flag is restored and the loop goes on until the condition holds or the
        // timeout fires.
        Thread.currentThread().interrupt();
      }
    }
    // This drains tasks already due at the current simulated time without moving the clock.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper for the given real time. */
  public static void run(long ms) {
    long end = System.currentTimeMillis() + ms;
    // The end is measured in real time; the extra second keeps the timeout from firing before the
    // end is reached.
    runUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
  }

  /**
   * Runs the main looper for the given time of its clock and draws every window after each step, as
   * a device's screen does: view animations (a dialog's fade in and out) advance only when drawn.
   */
  public static void runDrawn(long ms) {
    // The end is measured on the looper's clock. The timeout of 10000 + 5 × ms real time covers
    // the at least ms / 5 real time the steps need: 800 ms allows 14000 ms.
    long end = SystemClock.uptimeMillis() + ms;
    runUntil(() -> {
      for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
        // Windows not yet laid out are skipped, because Bitmap.createBitmap rejects a zero width
        // or height.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
          try {
            // View animations read the time from AttachInfo.mDrawingTime; setting it to the
            // looper's clock before each draw makes them progress in simulated time.
            Field info = View.class.getDeclaredField("mAttachInfo");
            info.setAccessible(true);
            Object attachInfo = info.get(root);
            Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            time.setLong(attachInfo, SystemClock.uptimeMillis());
          } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
          }
          // One window after another draws into the same bitmap, and the pixels are not kept.
          if (screen == null || screen.getWidth() < root.getWidth() || screen.getHeight() < root.getHeight()) {
            screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
          }
          // The draw is done for its side effect: it steps the window's animations.
          root.draw(new Canvas(screen));
        }
      }
      // The end is checked after drawing, so the last step is drawn too.
      return SystemClock.uptimeMillis() >= end;
    }, 10000 + ms * 5);
  }

  /** Taps the view as a user does and lets the screen answer, its animations drawn. */
  public static void tap(View view) {
    // performClick skips touch events. The 800 ms of drawn time lets dialog fades run to their
    // end.
    view.performClick();
    runDrawn(800);
  }

  /** Taps the view of the given id on the screen shown now. */
  public static void tap(int id) {
    // A current screen with this id is needed; otherwise this throws NullPointerException.
    tap(current().findViewById(id));
  }

  /** The dialog shown last while it is still showing, else null. */
  public static Dialog shownDialog() {
    // getLatestDialog still returns a dialog after it is dismissed, hence the isShowing check.
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  /** The launcher activity, as the launcher starts it. */
  public static MoreGamesWebActivity launch() {
    // the host decodes no media: every sound and music resource plays for one second
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    // An explicit MAIN/LAUNCHER intent, as a launcher sends it.
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("jp.ixrono.gunsandglory.gp", MoreGamesWebActivity.class.getName());
    // setup takes the activity through create, start, resume and visible.
    return Robolectric.buildActivity(MoreGamesWebActivity.class, launcher).setup().get();
  }

  /**
   * Starts the game from the launcher: taps the intro's button if the intro shows, starts the
   * activity the launcher asked for, and runs until the screen of the given class is current.
   */
  public static GameActivity startGame(Class<? extends Activity> until) {
    MoreGamesWebActivity intro = launch();
    // The intro may start the game at once, with nothing to tap.
    Intent next = shadowOf(intro).getNextStartedActivity();
    if (next == null) {
      // The first ImageButton in the intro's tree is taken as its button.
      ImageButton button = find(intro.getWindow().getDecorView(), ImageButton.class);
      if (button != null) {
        button.performClick();
        // Idling runs the click's posted work before started activities are checked again.
        shadowOf(Looper.getMainLooper()).idle();
      }
      next = shadowOf(intro).getNextStartedActivity();
    }
    if (next == null) {
      throw new AssertionError("the launcher started nothing");
    }
    // Robolectric starts no activity on its own, so the harness builds the one the launcher asked
    // for, with that intent.
    gameController = Robolectric.buildActivity(GameActivity.class, next).setup();
    GameActivity game = gameController.get();
    if (until != null) {
      // This waits up to 20 s of real time for the wanted screen.
      runUntil(() -> until.isInstance(current()), 20000);
    }
    return game;
  }

  /** Pauses and stops the game started last, as leaving it does; a later startGame restarts. */
  public static void stopGame() {
    // The activity is not destroyed; startGame builds a fresh controller.
    gameController.pause().stop();
  }

  /**
   * Delivers a focus change to the game's window, as Android does when a dialog window takes the
   * focus from it or gives it back.
   */
  public static void windowFocus(boolean hasFocus) {
    gameController.windowFocusChanged(hasFocus);
  }

  /** The screen GameActivity shows now. */
  public static Activity current() {
    // This is null before any GameActivity exists.
    GameActivity game = GameActivity.getInstance();
    return game == null ? null : game.getCurrentActivity();
  }

  /** The first view of the given class in the tree. */
  public static <T extends View> T find(View root, Class<T> type) {
    // The search is depth-first, pre-order, and the root itself counts.
    if (type.isInstance(root)) {
      return type.cast(root);
    }
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The holder of a SurfaceView under ShadowGameSurfaceView. */
  public static ShadowGameSurfaceView.BitmapHolder holderOf(android.view.SurfaceView view) {
    // The cast holds only while ShadowGameSurfaceView is active, as GameTest configures it.
    return (ShadowGameSurfaceView.BitmapHolder) view.getHolder();
  }

  /** Draws the activity's window into a bitmap. */
  public static Bitmap snapshot(Activity activity) {
    View decor = activity.getWindow().getDecorView();
    // A window not yet laid out yields a 1 x 1 bitmap, since createBitmap rejects zero sizes.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
        Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    return bitmap;
  }

  /** Writes the bitmap as PNG. */
  public static File writePng(Bitmap bitmap, File file) throws IOException {
    // The absolute path gives a bare relative name a parent. The result of mkdirs is ignored, so
    // existing folders are fine.
    file.getAbsoluteFile().getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality argument has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }
}
