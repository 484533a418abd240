/*
 * Drives the menu screens under Robolectric the way a user would: each test starts the game at the
 * main menu through GameHarness, taps views found by id or by their visible text, sends key events
 * to the window's decor view, then checks which activity is current, which layouts are visible,
 * the current UserProfile and the live media players. Music counts as playing only while
 * Sound.activePlayers holds a playing player made from the main theme resource. The settings tests
 * stop and restart the game to prove the choices persist. A page change on the help and credits
 * pager finishes only when frames are drawn, so slide runs the drawn loop after each page tap.
 */
package com.hg.gunsandglory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.hg.gunsandglory.datastorage.UserProfile;
import com.hg.gunsandglory.game.Sound;
import com.hg.gunsandglory.harness.GameHarness;
import com.hg.gunsandglory.harness.GameTest;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import jp.ixrono.gunsandglory.gp.R;

/** Start, main menu, options screen, help screen, options menu, as a user taps. */
public class MenuTest extends GameTest {

  @Test
  public void startShowsMainMenuWithMusicAndBackClosesTheApp() {
    GameActivity game = GameHarness.startGame(MainMenuScreenActivity.class);
    assertTrue(musicPlaying());
    // the Facebook page pauses the theme; the next loop releases it
    MediaPlayer theme = theme();
    click(GameHarness.current().findViewById(R.id.ms_facebook_button));
    Sound.setBackgroundLoop(R.raw.music_loop1);
    assertFalse(Sound.activePlayers.contains(theme));
    // Back on the main menu only has to request finishing; the test does not wait for the activity
    // to be destroyed.
    key(KeyEvent.KEYCODE_BACK);
    assertTrue(game.isFinishing());
  }

  @Test
  public void mainMenuButtons() {
    GameHarness.startGame(MainMenuScreenActivity.class);
    Activity menu = GameHarness.current();
    // Three taps toggle off, on, off, so sound ends disabled before the restart below.
    click(menu.findViewById(R.id.ms_sound_button));
    assertFalse(musicPlaying());
    click(menu.findViewById(R.id.ms_sound_button));
    assertTrue(musicPlaying());
    click(menu.findViewById(R.id.ms_sound_button));
    // The restart rebuilds the menu from the stored profile, so the two checks after it prove
    // persistence, not in-memory state.
    GameHarness.stopGame();
    GameHarness.startGame(MainMenuScreenActivity.class);
    menu = GameHarness.current();
    assertFalse(UserProfile.getCurrentProfile().isSoundEnabled());
    assertFalse(musicPlaying());

    View portrait = menu.findViewById(R.id.ms_portrait);
    // The click starts a rotation animation; runUntil then waits up to 5000 ms for it to settle
    // back at zero.
    portrait.performClick();
    assertTrue(portrait.getRotation() != 0);
    GameHarness.runUntil(() -> portrait.getRotation() == 0, 5000);

    click(menu.findViewById(R.id.ms_facebook_button));
    // startedUrl takes the intent each tap started, so every assertion reads only that tap's
    // intent; for the buy button only the store prefix is asserted.
    assertEquals(menu.getString(R.string.url_facebook), startedUrl());
    click(menu.findViewById(R.id.ms_twitter_button));
    assertEquals(menu.getString(R.string.url_twitter), startedUrl());
    click(menu.findViewById(R.id.ms_buy_button));
    assertTrue(startedUrl().startsWith("https://play.google.com/store/"));

    click(menu.findViewById(R.id.ms_start_button));
    assertTrue(GameHarness.current() instanceof MapSelectionActivity);
  }

  @Test
  public void optionsScreenTogglesShowsCreditsAndKeepsTheChoices() {
    GameHarness.startGame(MainMenuScreenActivity.class);
    // The text search matches any view whose text contains the word, ignoring case, and clicks the
    // first one found.
    clickText(GameHarness.current(), "Options");
    Activity options = GameHarness.current();
    assertTrue(options instanceof OptionScreenActivity);
    TextView sound = options.findViewById(R.id.ms_sound_button);
    assertEquals(options.getString(R.string.T_MENU_OPTIONS_SOUND_ON), sound.getText().toString());
    click(sound);
    assertFalse(musicPlaying());
    assertEquals(options.getString(R.string.T_MENU_OPTIONS_SOUND_OFF), sound.getText().toString());
    click(options.findViewById(R.id.ms_vib_button));
    // After the off and on taps the shadow vibrator's last request was 200 ms; the third tap
    // leaves vibration off for the restart check.
    click(options.findViewById(R.id.ms_vib_button));
    Vibrator vibrator = (Vibrator) options.getSystemService(Context.VIBRATOR_SERVICE);
    assertEquals(200, shadowOf(vibrator).getMilliseconds());
    click(options.findViewById(R.id.ms_vib_button));
    click(options.findViewById(R.id.ms_bl_button));
    // Backlight off must clear keep-screen-on on the game's root view.
    assertFalse(GameActivity.getRootView().getKeepScreenOn());

    clickText(options, "Credits");
    // After the two taps on Credits and a drawn slide, the second page shows and the first is
    // gone.
    clickText(options, "Credits");
    slide(options);
    assertEquals(View.VISIBLE, options.findViewById(R.id.hs_second_page_layout).getVisibility());
    assertEquals(View.GONE, options.findViewById(R.id.hs_first_page_layout).getVisibility());
    click(options.findViewById(R.id.hs_previous_page_button));
    slide(options);
    assertEquals(View.VISIBLE, options.findViewById(R.id.hs_first_page_layout).getVisibility());
    // On the first page, previous leaves the options screen instead of paging.
    click(options.findViewById(R.id.hs_previous_page_button));
    assertTrue(GameHarness.current() instanceof MainMenuScreenActivity);

    GameHarness.stopGame();
    GameHarness.startGame(MainMenuScreenActivity.class);
    clickText(GameHarness.current(), "Options");
    options = GameHarness.current();
    assertEquals(options.getString(R.string.T_MENU_OPTIONS_SOUND_OFF), text(options, R.id.ms_sound_button));
    assertEquals(options.getString(R.string.T_MENU_OPTIONS_VIBRATION_OFF), text(options, R.id.ms_vib_button));
    assertEquals(options.getString(R.string.T_MENU_OPTIONS_LIGHT_OFF), text(options, R.id.ms_bl_button));
    assertFalse(musicPlaying());
    key(KeyEvent.KEYCODE_BACK);
    assertTrue(GameHarness.current() instanceof MainMenuScreenActivity);
  }

  @Test
  public void helpPagesForwardAndBackAndReturn() {
    GameHarness.startGame(MainMenuScreenActivity.class);
    click(GameHarness.current().findViewById(R.id.ms_help_button));
    Activity help = GameHarness.current();
    assertTrue(help instanceof HelpScreenActivity);
    // The help screen opens on its info page; next, the right and left keys, and previous step
    // through info, first and second pages.
    assertShown(help, R.id.hs_info_page_layout, R.id.hs_first_page_layout);
    click(help.findViewById(R.id.hs_next_page_button));
    slide(help);
    assertShown(help, R.id.hs_first_page_layout, R.id.hs_info_page_layout);
    key(KeyEvent.KEYCODE_DPAD_RIGHT);
    slide(help);
    assertShown(help, R.id.hs_second_page_layout, R.id.hs_first_page_layout);
    key(KeyEvent.KEYCODE_DPAD_LEFT);
    slide(help);
    assertShown(help, R.id.hs_first_page_layout, R.id.hs_second_page_layout);
    click(help.findViewById(R.id.hs_previous_page_button));
    slide(help);
    assertShown(help, R.id.hs_info_page_layout, R.id.hs_first_page_layout);
    // Previous on the info page returns to the main menu.
    click(help.findViewById(R.id.hs_previous_page_button));
    assertTrue(GameHarness.current() instanceof MainMenuScreenActivity);
  }

  @Test
  public void optionsMenuTogglesSoundVibrationAndWakeLock() {
    GameHarness.startGame(MainMenuScreenActivity.class);
    Activity menu = GameHarness.current();
    for (String item : new String[] {"Sound", "Vibration", "Backlight"}) {
      // Each item needs a freshly opened panel; one tap per item turns its setting from on to off,
      // as checked below.
      clickText(openOptionsPanel(), item);
    }
    UserProfile profile = UserProfile.getCurrentProfile();
    assertFalse(profile.isSoundEnabled() || profile.isVibraEnabled() || profile.isWakeLockEnabled());
    assertFalse(musicPlaying());
    assertFalse(GameActivity.getRootView().getKeepScreenOn());
    View panel = openOptionsPanel();
    // An item label is its setting name, a space and the off word; exactly one such item must
    // exist for sound and for backlight.
    String off = " " + menu.getString(R.string.T_MENU_OFF);
    assertEquals(1, texts(panel, menu.getString(R.string.T_MENU_OPTIONS_SOUND) + off).size());
    assertEquals(1, texts(panel, menu.getString(R.string.T_MENU_OPTIONS_BACKLIGHT) + off).size());
    // A tap in the same panel turns sound back on and restarts the theme.
    clickText(panel, "Sound");
    assertTrue(musicPlaying());
  }

  private static boolean musicPlaying() {
    // Other loops do not count: only a playing main theme makes this true.
    return theme() != null;
  }

  /** The main theme's player while it plays, else null. */
  private static MediaPlayer theme() {
    for (MediaPlayer player : Sound.activePlayers) {
      // The shadow reports the raw resource each player was created from.
      if (shadowOf(player).getSourceResId() == R.raw.music_maintheme && player.isPlaying()) {
        return player;
      }
    }
    return null;
  }

  private static void click(View view) {
    // A hidden view fails the test here instead of being clicked; the 100 ms run then lets posted
    // work finish.
    assertEquals(View.VISIBLE, view.getVisibility());
    view.performClick();
    GameHarness.run(100);
  }

  private static void clickText(Object where, String text) {
    // Accepts an activity, searched through its decor view, or any view such as an options panel.
    View root = where instanceof Activity ? ((Activity) where).getWindow().getDecorView() : (View) where;
    click(texts(root, text).get(0));
  }

  private static List<View> texts(View root, String text) {
    ArrayList<View> found = new ArrayList<>();
    // FIND_VIEWS_WITH_TEXT collects views whose text contains the string, ignoring case, so one
    // call may return several.
    root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return found;
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static void key(int code) {
    // Keys go to the decor view of the current game activity, a down event then an up event,
    // followed by 100 ms of running.
    View decor = GameActivity.getInstance().getWindow().getDecorView();
    decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    GameHarness.run(100);
  }

  /** The URL of the outside page the last tap started. */
  private static String startedUrl() {
    // The shadow hands out the next started activity's intent, which must be a view action.
    Intent intent = shadowOf((Activity) GameActivity.getInstance()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    return intent.getDataString();
  }

  /**
   * Presses the menu key and answers the options panel it opened: the newest window. Once closed,
   * the framework's legacy panel shows no items again until its menu is invalidated.
   */
  private static View openOptionsPanel() {
    // Invalidating first makes the panel opened by the menu key show its items.
    GameActivity.getInstance().invalidateOptionsMenu();
    key(KeyEvent.KEYCODE_MENU);
    List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(
        GameActivity.getInstance().getSystemService(Context.WINDOW_SERVICE))).getViews();
    // The window manager lists windows oldest first, so the last entry is the panel just opened.
    return views.get(views.size() - 1);
  }

  /** Runs, drawing, until the pager's buttons are back: a page slide ends only when drawn. */
  private static void slide(Activity pager) {
    View next = pager.findViewById(R.id.hs_next_page_button);
    // Wall-clock limit of 10 seconds; on timeout the loop just ends and the caller's visibility
    // assertions fail.
    long end = System.currentTimeMillis() + 10000;
    do {
      // Runs at least once, so a slide already done still draws a frame.
      GameHarness.runDrawn(100);
    } while (next.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end);
  }

  private static void assertShown(Activity activity, int shown, int hidden) {
    assertEquals(View.VISIBLE, activity.findViewById(shown).getVisibility());
    // Hidden means GONE here; an INVISIBLE page fails.
    assertEquals(View.GONE, activity.findViewById(hidden).getVisibility());
  }
}
