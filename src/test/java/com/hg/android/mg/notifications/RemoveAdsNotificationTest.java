/*
 * Drives the remove-ads popup against a Robolectric activity. Three popups are shown, the schedule
 * that displaying writes is read back, and the buy, later and never buttons are tapped. The tests
 * check the listener calls, the two-second tap lock, that the dialogs close, and that the closed
 * flag survives into a new instance. Tests edit the live removeads feature, so the configuration
 * is read before and after each test. storedSchedule reads the stored values through a fresh
 * instance's setup.
 */
package com.hg.android.mg.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.hg.android.Configuration;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.mg.MoreGames;
import com.hg.android.mg.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The remove-ads popup, its three buttons and the schedule they write. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsNotificationTest {
  private Activity activity;
  private NSDictionary feature;
  /**
   * Collects the listener calls of all popups in order, so they can be compared as one string.
   */
  private final StringBuilder heard = new StringBuilder();

  @Before
  public void setUp() {
    Configuration.init(RuntimeEnvironment.getApplication());
    feature = Configuration.getFeature(RemoveAdsNotification.FEATURE_NAME);
    activity = Robolectric.setupActivity(Activity.class);
  }

  @After
  public void rereadConfig() {
    Configuration.init(RuntimeEnvironment.getApplication());
  }

  @Test
  public void buttonsAcceptPostponeOrCloseAndWriteTheSchedule() throws Exception {
    Dialog[] dialogs = new Dialog[3];
    for (int i = 0; i < 3; i++) {
      RemoveAdsNotification popup = new RemoveAdsNotification();
      String name = "popup" + i;
      popup.setOnPopupListener(new PopupListener() {
        public void onAccept() { heard.append(name).append(" accept;"); }
        public void onPostpone() { heard.append(name).append(" postpone;"); }
        public void onReject() { heard.append(name).append(" reject;"); }
      });
      popup.display(activity);
      shadowOf(Looper.getMainLooper()).idle();
      dialogs[i] = ShadowDialog.getLatestDialog();
    }
    // The time is taken after all displays, and the 5000 ms tolerance below covers the gap between
    // displaying and this reading.
    long shown = System.currentTimeMillis();
    RemoveAdsNotification stored = storedSchedule();
    // Displaying stores remaining as the feature's count and nextNotificationDate as now plus its
    // timeout.
    assertEquals(feature.getIntValue("count"), stored.remaining.intValue());
    assertEquals(shown + feature.getIntValue("timeout"), stored.nextNotificationDate.getTime(), 5000);

    // This tap comes straight after display, inside the lock, so the dialog stays open and no
    // listener runs.
    tap(dialogs[1], R.id.dlc_remove_ads_later);
    assertTrue("a tap within two seconds is ignored", dialogs[1].isShowing() && heard.length() == 0);
    // Waiting 2100 ms clears the two-second lock with a margin.
    Thread.sleep(2100);
    tap(dialogs[0], R.id.dlc_remove_ads_buy);
    tap(dialogs[1], R.id.dlc_remove_ads_later);
    // Buy and later leave the schedule open; only never sets closed.
    assertFalse(storedSchedule().closed);
    tap(dialogs[2], R.id.dlc_remove_ads_never);
    assertEquals("popup0 accept;popup1 postpone;popup2 reject;", heard.toString());
    assertFalse(dialogs[0].isShowing() || dialogs[1].isShowing() || dialogs[2].isShowing());
    assertTrue(storedSchedule().closed);
    // A fresh configuration and instance see only what was stored, so closed still being true
    // shows it was persisted.
    Configuration.init(RuntimeEnvironment.getApplication());
    RemoveAdsNotification later = new RemoveAdsNotification();
    later.setup();
    assertTrue("closed for good", later.closed);
  }

  @Test
  public void neverButtonHidesWhenTheHideKeyIsThereWhateverItsValue() {
    // The never button shows by default, and any value under buttonnever.hide hides it, even
    // false, because only the key's presence counts.
    assertEquals(View.VISIBLE, neverButtonShown());
    feature.put("buttonnever.hide", false);
    assertEquals(View.GONE, neverButtonShown());
  }

  /** The schedule as stored: a feature without timeout and count re-arms nothing. */
  private RemoveAdsNotification storedSchedule() {
    feature.remove("timeout");
    feature.remove("count");
    RemoveAdsNotification stored = new RemoveAdsNotification();
    stored.setup();
    // Reading the configuration again brings timeout and count back, and feature is fetched anew
    // so later puts reach the current dictionary.
    Configuration.init(RuntimeEnvironment.getApplication());
    feature = Configuration.getFeature(RemoveAdsNotification.FEATURE_NAME);
    return stored;
  }

  private int neverButtonShown() {
    new RemoveAdsNotification().display(activity);
    shadowOf(Looper.getMainLooper()).idle();
    // Each call shows a new popup, and the latest dialog is the one just displayed.
    return ShadowDialog.getLatestDialog().findViewById(R.id.dlc_remove_ads_never).getVisibility();
  }

  private static void tap(Dialog dialog, int id) {
    // Idling after the click lets work posted to the main thread, such as a dismiss, run before
    // the caller checks.
    dialog.findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
