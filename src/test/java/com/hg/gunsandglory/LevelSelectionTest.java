/*
 * Taps through the map screen and a state's level screen and checks what the profile's progress
 * and the stored highscores make them show. One test covers the unit unlock messages shown one by
 * one, the teaser link, the question asked before entering a state, and the resume question for a
 * saved game. Another walks all six states, checking each level button's tag and lock, then checks
 * a level overview down to its minimap pixels. The last reads every map asset and checks
 * BackgroundMap's street paths and background codes against the file's characters.
 */
package com.hg.gunsandglory;

import static com.hg.gunsandglory.harness.GameHarness.current;
import static com.hg.gunsandglory.harness.GameHarness.shownDialog;
import static com.hg.gunsandglory.harness.GameHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.hg.gunsandglory.datastorage.BackgroundMap;
import com.hg.gunsandglory.datastorage.BasicMap;
import com.hg.gunsandglory.datastorage.UserProfile;
import com.hg.gunsandglory.harness.GameHarness;
import com.hg.gunsandglory.harness.GameTest;
import com.hg.gunsandglory.levelpacks.LevelPack;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.ixrono.gunsandglory.gp.R;

/** Map selection and level selection as a user taps, and the maps they read. */
public class LevelSelectionTest extends GameTest {
  /**
   * Listed in state order, so the index into this array is the state number used by the profile.
   */
  private static final int[] STATES = {R.id.map_button_00, R.id.map_button_01, R.id.map_button_02,
      R.id.map_button_03, R.id.map_button_04, R.id.map_button_05};

  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  /**
   * Sends only a key down for back, then lets 300 of drawn frames run.
   */
  private static void back() {
    GameActivity.getInstance().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    GameHarness.runDrawn(300);
  }

  @Test
  public void mapSelectionShowsUnlocksOneByOneWarnsOnceAndOffersTheSavedGame() {
    GameHarness.startGame(MainMenuScreenActivity.class);
    UserProfile profile = UserProfile.getCurrentProfile();
    // The two pushed unlocks appear one at a time, in the order they were pushed, each after the
    // previous one's OK.
    profile.pendingUnlockDialogPush(2);
    profile.pendingUnlockDialogPush(3);
    profile.setLevelFinished(0, 10);
    tap(R.id.ms_start_button);
    Activity map = current();
    assertEquals(map.getString(R.string.T_UNIT_UNLOCK_MEXICAN), text(shownDialog(), R.id.dialog_general_message_text));
    tap(shownDialog().findViewById(R.id.dialog_ok));
    assertEquals(map.getString(R.string.T_UNIT_UNLOCK_DESERTER), text(shownDialog(), R.id.dialog_general_message_text));
    tap(shownDialog().findViewById(R.id.dialog_ok));
    assertNull(shownDialog());
    ((MapSelectionActivity) map).onTeaserClick(null);
    GameHarness.runDrawn(800);
    tap(shownDialog().findViewById(R.id.dialog_ok));
    Intent page = shadowOf((Activity) GameActivity.getInstance()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, page.getAction());
    assertEquals("www.facebook.com", page.getData().getHost());

    // New Mexico won to its tenth level: Mississippi opens without a warning
    tap(R.id.map_button_01);
    assertTrue(current() instanceof LevelSelectionScreenActivity);
    back();
    // Mississippi unfinished: Oregon warns, once, and opens on OK
    tap(R.id.map_button_02);
    assertEquals(map.getString(R.string.T_MAPPACK_QUESTION), text(shownDialog(), R.id.question_dialog_text));
    tap(shownDialog().findViewById(R.id.dialog_ok));
    // The tag holds the level number across all states, so state 2's first button is level 21.
    assertEquals("21", current().findViewById(R.id.map_button_level_1).getTag());
    back();

    // a game of level 23 left going on: the profile marks Oregon's save, LevelPack keeps the level
    LevelPack.setLevel(23);
    profile.setSaveGameStatus(2, 1);
    tap(R.id.map_button_02);
    assertEquals(map.getString(R.string.T_IA_POPUP_RESUME), text(shownDialog(), R.id.question_dialog_text));
    // Cancelling the resume question still opens the state's level screen.
    tap(shownDialog().findViewById(R.id.dialog_cancel));
    assertEquals("21", current().findViewById(R.id.map_button_level_1).getTag());
    back();
    tap(R.id.map_button_02);
    // OK on the same question goes straight into the game screen.
    tap(shownDialog().findViewById(R.id.dialog_ok));
    assertTrue(current() instanceof GameScreenActivity);
  }

  @Test
  public void levelSelectionShowsEachStatesLevelsFromTheProfileAndTheOverview() {
    GameHarness.startGame(MainMenuScreenActivity.class);
    UserProfile profile = UserProfile.getCurrentProfile();
    for (int state = 0; state < 6; state++) {
      for (int level = 1; level <= state; level++) {
        // State s gets its first s levels finished, so state 0 has none and state 5 has levels 51
        // to 55.
        profile.setLevelFinished(state, state * 10 + level);
      }
    }
    // Level 52 is the second level of the last state, the one whose overview is checked below.
    GunsAndGloryApp.getApplication().setHighscore(52, 4321);
    GunsAndGloryApp.getApplication().setHighscoreNames(52, "Calamity");
    tap(R.id.ms_start_button);
    for (int state = 0; state < 6; state++) {
      if (state > 0) {
        back();
        tap(STATES[state]);
        // Each later state shows a question dialog before opening, and OK passes it.
        tap(shownDialog().findViewById(R.id.dialog_ok));
      } else {
        tap(STATES[state]);
      }
      for (int i = 0; i < 10; i++) {
        ImageButton button = current().findViewById(R.id.map_button_level_1 + i);
        assertEquals(String.valueOf(state * 10 + i + 1), button.getTag());
        // A button shows a lock exactly when its index is above the state number. In state 2, for
        // example, buttons 0 and 1 are finished, button 2 is the next open level, and buttons 3 to
        // 9 are locked.
        assertEquals("state " + state + " button " + i, i > state, button.getDrawable() != null);
      }
    }

    Activity alaska = current();
    tap(R.id.map_button_level_2);
    Dialog overview = shownDialog();
    // names and texts of the levels past the tenth sit three numbers further on
    assertEquals(alaska.getString(R.string.T_LEVEL_NAME_55), text(overview, R.id.level_overview_dialog_heading_text));
    assertEquals(alaska.getString(R.string.T_LEVEL_INFO_55), text(overview, R.id.level_overview_dialog_level_description_text));
    Bitmap picture = ((BitmapDrawable) overview.findViewById(R.id.level_overview_dialog_level_image).getBackground()).getBitmap();
    // The level picture, unlike the texts, uses the level's own number.
    assertTrue(picture.sameAs(((BitmapDrawable) alaska.getDrawable(R.drawable.gng_levelmap_52)).getBitmap()));
    assertEquals("Calamity", text(overview, R.id.level_overview_dialog_highscore_name_text));
    assertEquals(View.VISIBLE, overview.findViewById(R.id.level_overview_dialog_highscore_image_text).getVisibility());
    assertEquals(View.GONE, overview.findViewById(R.id.level_overview_dialog_no_highscore_text).getVisibility());
    Bitmap preview = ((BitmapDrawable) ((ImageView) overview.findViewById(R.id.level_overview_dialog_minimap_preview)).getDrawable()).getBitmap();
    BasicMap map = new BasicMap(52);
    BackgroundMap bgm = new BackgroundMap(map);
    // The tile size fits the map's width into the preview, capped by the height ratio but never
    // below 1. For example, a 200 by 100 preview of a 20 by 15 map gives min(10, max(6, 1)) = 6.
    int tile = Math.min(preview.getWidth() / bgm.width, Math.max(preview.getHeight() / bgm.height, 1));
    // Points at the centre of the first tile of the centred map; with the numbers above this is
    // (200 - 120) / 2 + 3 = 43 across and (100 - 90) / 2 + 3 = 8 down.
    int left = (preview.getWidth() - bgm.width * tile) / 2 + tile / 2;
    int top = (preview.getHeight() - bgm.height * tile) / 2 + tile / 2;
    // Masking keeps only the top four bits of each channel, so small colour rounding in the drawn
    // preview does not break the comparison.
    int street = alaska.getColor(R.color.MINI_MAP_UNIT_STREET) & 0xF0F0F0F0;
    for (int x = 0; x < bgm.width; x++) {
      for (int y = 0; y < bgm.height; y++) {
        boolean drawnStreet = (preview.getPixel(left + x * tile, top + y * tile) & 0xF0F0F0F0) == street;
        // A tile is drawn in the street colour exactly when it has street bits and its map data is
        // 0 or 103.
        assertEquals(x + "," + y, bgm.getStreet(x, y) > 0 && (map.mapData[x][y] == 0 || map.mapData[x][y] == 103), drawnStreet);
      }
    }
    tap(overview.findViewById(R.id.dialog_cancel));
    assertNull(shownDialog());

    tap(R.id.map_button_level_1);
    // Level 51 has no stored highscore, so the overview shows the no-highscore text and hides the
    // name.
    assertEquals(View.VISIBLE, shownDialog().findViewById(R.id.level_overview_dialog_no_highscore_text).getVisibility());
    assertEquals(View.GONE, shownDialog().findViewById(R.id.level_overview_dialog_highscore_name_text).getVisibility());
    tap(shownDialog().findViewById(R.id.dialog_cancel));
    tap(R.id.map_button_level_7);
    // Level 57 is locked, so tapping it asks the buy question instead of opening the overview.
    assertEquals(alaska.getString(R.string.T_IAP_UNLOCK_LEVEL), text(shownDialog(), R.id.question_dialog_text));
    tap(shownDialog().findViewById(R.id.dialog_cancel));
    assertNull(shownDialog());
    back();
    assertTrue(current() instanceof MapSelectionActivity);
  }

  /** The codes the level-selection preview and the packs' drawing read, checked on every map file. */
  @Test
  public void mapsGiveStreetCanyonAndWaterCodesWhereTheFilesHaveThem() throws Exception {
    LevelPack.registerLevelPacks();
    // Sixty levels, ten per pack, are read through each level's BasicMap and BackgroundMap.
    for (int level = 1; level <= 60; level++) {
      BasicMap map = new BasicMap(level);
      BackgroundMap bgm = new BackgroundMap(map);
      int local = (level - 1) % 10 + 1;
      // The file name uses the level's number within its pack, padded to two digits, plus the
      // pack's suffix; for example, level 23 reads "maps/level03" with pack 2's suffix and ".txt".
      String name = "maps/level" + (local < 10 ? "0" : "") + local + LevelPack.getFileSuffix((level - 1) / 10) + ".txt";
      List<String> rows = new ArrayList<>();
      try (BufferedReader in = new BufferedReader(new InputStreamReader(GunsAndGloryApp.getApplication().getAssets().open(name)))) {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
          // Only non-empty lines without spaces count as map rows; row y is indexed by y, and its
          // character x by x.
          if (line.length() > 0 && line.indexOf(' ') < 0) {
            rows.add(line);
          }
        }
      }
      boolean[][] street = new boolean[bgm.width][bgm.height];
      for (int[][] path : bgm.streetPath) {
        for (int i = 0; i < path.length; i++) {
          int x = path[i][0];
          int y = path[i][1];
          String at = name + " street tile " + x + "," + y;
          street[x][y] = true;
          assertTrue(at, bgm.isCanyon(x, y) && (map.mapData[x][y] == 0 || map.mapData[x][y] == 103));
          // Each path must start and end on a map edge.
          if (i == 0 || i == path.length - 1) {
            assertTrue(at + " not at an edge", x == 0 || y == 0 || x == bgm.width - 1 || y == bgm.height - 1);
          }
          if (i > 0) {
            int dx = path[i - 1][0] - x;
            int dy = path[i - 1][1] - y;
            assertEquals(at + " not next to the one before", 1, Math.abs(dx) + Math.abs(dy));
            // The bit for the side on which the previous tile lies: 1 when it has the lower y, 2
            // when it has the higher x, 4 when it has the higher y, and 8 otherwise, when it has
            // the lower x. That bit must be set in the street code.
            int side = dy < 0 ? 1 : dx > 0 ? 2 : dy > 0 ? 4 : 8;
            assertTrue(at, (bgm.getStreet(x, y) & side) != 0);
          }
        }
      }
      for (int y = 0; y < bgm.height; y++) {
        for (int x = 0; x < bgm.width; x++) {
          char c = rows.get(y).charAt(x);
          int code = bgm.getBackground(x, y);
          String at = name + " tile " + x + "," + y + " '" + c + "' code " + code;
          // The street tiles are exactly those on some path, with no extra street bits anywhere
          // else.
          assertEquals(at, street[x][y], bgm.getStreet(x, y) > 0);
          // Each map character owns one code range: '~' takes 96 to 127, '*' takes 160 to 163, '#'
          // takes 0 to 47, and every other character is a canyon tile.
          assertEquals(at, c == '~', code >= 96 && code < 128);
          assertEquals(at, c == '*', code >= 160 && code <= 163);
          assertEquals(at, c == '#', code >= 0 && code < 48);
          assertEquals(at, "#~*".indexOf(c) < 0, bgm.isCanyon(x, y));
        }
      }
    }
  }
}
