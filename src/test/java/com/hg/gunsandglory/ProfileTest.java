/*
 * Tests the stored profile and highscore table with the Robolectric application alone, no activity
 * started: settings and progress are changed and saved, then read back by building a new profile
 * with the same name, and highscores are written, cleared in memory, loaded back and reset.
 */
package com.hg.gunsandglory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.hg.gunsandglory.datastorage.SaveGame;
import com.hg.gunsandglory.datastorage.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player's profile and the highscore table, kept across restarts. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void profileKeepsSettingsAndProgressAcrossANewProfile() {
    UserProfile profile = new UserProfile(app, "p");
    // A new name starts with sound, vibration and wake lock all enabled.
    assertTrue(profile.isSoundEnabled() && profile.isVibraEnabled() && profile.isWakeLockEnabled());
    profile.switchSound();
    profile.switchVibra();
    profile.switchWakeLock();
    profile.setDefaultHighscoreName("Kid");
    profile.setLevelFinished(2, 25);
    profile.unlockHardMode();
    profile.setSaveGameStatus(4, 1);
    assertFalse(profile.warningDisplayed(3));
    profile.pendingUnlockDialogPush(7);
    profile.pendingUnlockDialogPush(3);
    profile.save(app);

    UserProfile again = new UserProfile(app, "p");
    assertFalse(again.isSoundEnabled() || again.isVibraEnabled() || again.isWakeLockEnabled());
    assertEquals("Kid", again.getDefaultHighscoreName());
    // The finish recorded as level 25 of state 2 reads back as level 5 of it, and opens level 26
    // but not 27.
    assertTrue(again.isLevelFinished(2, 5) && again.isLevelAvailable(2, 26) && !again.isLevelAvailable(2, 27));
    // State 0 was never touched, so it still offers one level.
    assertEquals(1, again.getAvailableLevels(0));
    assertTrue(again.isHardModeUnlocked());
    assertEquals(1, again.getSaveGameStatus(4));
    assertTrue(again.warningDisplayed(3));
    // Peek does not remove; pops follow push order; an empty queue answers -1.
    assertEquals(7, again.pendingUnlockDialogPeek());
    assertEquals(7, again.pendingUnlockDialogPop());
    assertEquals(3, again.pendingUnlockDialogPop());
    assertEquals(-1, again.pendingUnlockDialogPeek());
    // Another profile name keeps separate settings, still the defaults.
    assertTrue(new UserProfile(app, "other").isSoundEnabled());
  }

  @Test
  public void lastLevelOfAStateOpensNoEleventh() {
    UserProfile profile = new UserProfile(app, "p");
    profile.setLevelFinished(5, 60);
    // Finishing 60, the last of the state, caps availability at 10 rather than 11; finishing 51
    // later does not lower it.
    assertEquals(10, profile.getAvailableLevels(5));
    profile.setLevelFinished(5, 51);
    assertEquals(10, profile.getAvailableLevels(5));
    assertTrue(profile.isLevelFinished(5, 60) && profile.isLevelFinished(5, 51) && !profile.isLevelFinished(5, 55));
  }

  @Test
  public void highscoresAreStoredAndReset() {
    GunsAndGloryApp game = (GunsAndGloryApp) app;
    // Nothing was written yet, so loading reports false.
    assertFalse(SaveGame.loadHighscore());
    game.setHighscore(12, 4500);
    game.setHighscoreNames(12, "Kid");
    SaveGame.writeHighscore();
    // Fresh empty arrays, so the load below must supply the stored values.
    game.mHighscore = new int[61];
    game.mHighscoreNames = new String[61];
    assertTrue(SaveGame.loadHighscore());
    assertEquals(4500, game.getHighscore(12));
    assertEquals("Kid", game.getHighscoreNames(12));
    SaveGame.resetHighscore();
    game.mHighscore[12] = 1;
    // After the reset, loading overwrites the 1 written by hand with zeros and empties the names.
    SaveGame.loadHighscore();
    assertArrayEquals(new int[61], game.mHighscore);
    assertEquals("", game.getHighscoreNames(12));
  }
}
