/*
 * Runs MoreGamesWebActivity, the launcher intro, under the GameTest base. With the intro on, it
 * loads a bundled page, turns store links into started activities and lets its button hand over to
 * GameActivity. With intro off in the moregames feature, it starts GameActivity at once. It also
 * builds the like button from an attribute set and checks the URL it loads. Tests change the live
 * feature dictionary, so each one reads the configuration first and the @After reads it again for
 * the tests that follow.
 */
package com.hg.android.mg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.hg.android.Configuration;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.mg.widget.FacebookLikeButton;
import com.hg.gunsandglory.GameActivity;
import com.hg.gunsandglory.MoreGamesWebViewListener;
import com.hg.gunsandglory.harness.GameHarness;
import com.hg.gunsandglory.harness.GameTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The launcher intro both ways, and the like button from its layout attributes. */
public class MoreGamesTest extends GameTest {

  @After
  public void rereadConfig() {
    Configuration.init(RuntimeEnvironment.getApplication());
  }

  @Test
  public void introShowsThePageAndItsButtonStartsTheGame() {
    Configuration.init(RuntimeEnvironment.getApplication());
    ActivityController<MoreGamesWebActivity> controller = Robolectric.buildActivity(MoreGamesWebActivity.class).setup();
    MoreGamesWebActivity intro = controller.get();
    // The private listener is read by reflection; it is set while the activity lives and null
    // after destroy, as the end of this test checks.
    assertTrue(ReflectionHelpers.getField(intro, "mgListener") instanceof MoreGamesWebViewListener);
    WebView page = GameHarness.find(intro.getWindow().getDecorView(), WebView.class);
    assertEquals("file:///android_asset/moregame/index.html", shadowOf(page).getLastLoadedUrl());
    assertNull(shadowOf(intro).getNextStartedActivity());

    // The client is called as the page would call it on a link click. A store link opens as an
    // intent whose data has a utm_source naming the package, URL-encoded so that & and = show as
    // %26 and %3D.
    shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=x");
    Intent link = shadowOf(intro).getNextStartedActivity();
    assertEquals("market://details?id=x%26utm_source%3D" + intro.getPackageName(), link.getDataString());
    // A link to a bundled asset returns false, so the WebView loads it itself and no activity
    // starts.
    assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/a.html"));

    intro.findViewById(R.id.moregames_button).performClick();
    assertEquals(GameActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    assertTrue(intro.isFinishing());
    // Running the lifecycle through onDestroy is what drops the listener.
    controller.pause().stop().destroy();
    assertNull(ReflectionHelpers.getField(intro, "mgListener"));
  }

  @Test
  public void withoutIntroTheLauncherGoesOnAtOnce() {
    Configuration.init(RuntimeEnvironment.getApplication());
    ((NSDictionary) Configuration.getFeature(MoreGames.FEATURE_NAME)).put(MoreGames.KEY_INTRO, false);
    MoreGamesWebActivity intro = GameHarness.launch();
    assertEquals(GameActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    assertTrue(intro.isFinishing());
    // When the intro is skipped, no WebView is ever built.
    assertNull(GameHarness.find(intro.getWindow().getDecorView(), WebView.class));
  }

  @Test
  public void likeButtonLoadsTheUrlItsAttributesMake() {
    FacebookLikeButton like = new FacebookLikeButton(Robolectric.setupActivity(android.app.Activity.class),
        Robolectric.buildAttributeSet().addAttribute(R.attr.what, "http://example.com/a b")
            .addAttribute(R.attr.layout, "standard").addAttribute(R.attr.faces, "true")
            .addAttribute(R.attr.colorscheme, "dark").build());
    // The what attribute is URL-encoded into href, with the space as + and the slashes as %2F.
    // layout, faces and colorscheme map to layout, show_faces and colorscheme, while font, width
    // and height are fixed in the resulting query.
    assertEquals("http://www.facebook.com/plugins/like.php?href=http%3A%2F%2Fexample.com%2Fa+b&action=like"
        + "&layout=standard&show_faces=true&font=arial&colorscheme=dark&width=225&height=80",
        shadowOf(like).getLastLoadedUrl());
  }
}
