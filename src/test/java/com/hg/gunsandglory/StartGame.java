package com.hg.gunsandglory;

import com.hg.gunsandglory.harness.GameHarness;
import com.hg.gunsandglory.harness.GameTest;

import org.junit.Test;

import java.io.File;

/**
 * The start command (see README): runs the game under Robolectric from the launcher to the main
 * menu and writes a screenshot of the window.
 */
public class StartGame extends GameTest {
  @Test
  public void start() throws Exception {
    GameActivity game = GameHarness.startGame(MainMenuScreenActivity.class);
    // Runs and draws for 1.5 s, so the menu's drawn animations have run before the snapshot.
    GameHarness.runDrawn(1500);
    // The path comes from the system property "screenshot" when set.
    File file = new File(System.getProperty("screenshot", "target/start-screenshot.png"));
    GameHarness.writePng(GameHarness.snapshot(game), file);
    System.out.println("Main menu shown: " + GameHarness.current().getClass().getName());
    System.out.println("Screenshot written to " + file.getAbsolutePath());
  }
}
