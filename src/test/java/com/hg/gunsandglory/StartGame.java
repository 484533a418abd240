package com.hg.gunsandglory;

import com.hg.gunsandglory.harness.GameHarness;
import com.hg.gunsandglory.harness.ShadowGameSurfaceView;
import com.hg.gunsandglory.harness.ShadowRealActivityGroup;
import com.hg.gunsandglory.harness.ShadowSandboxAuthority;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): runs the game under Robolectric from the launcher to the main
 * menu and writes a screenshot of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = {ShadowSandboxAuthority.class,
    ShadowRealActivityGroup.class, ShadowGameSurfaceView.class})
public class StartGame {
  @Test
  public void start() throws Exception {
    GameActivity game = GameHarness.startGame(MainMenuScreenActivity.class);
    GameHarness.run(1000);
    File file = new File(System.getProperty("screenshot", "target/start-screenshot.png"));
    GameHarness.writePng(GameHarness.snapshot(game), file);
    System.out.println("Main menu shown: " + GameHarness.current().getClass().getName());
    System.out.println("Screenshot written to " + file.getAbsolutePath());
  }
}
