/*
 * Uses the more-games library as an app would, as a runnable example that asserts nothing. An
 * activity reads the configuration, adds a like button built from attributes, and listens to a
 * remove-ads popup. The run method shows that popup three times. Each time it waits out the
 * popup's tap lock, taps one button, and prints the listener call that ran, whether the dialog
 * still shows, and the schedule kept in the library's shared preferences. Its value is the printed
 * output.
 */
package com.hg.android.mg.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import com.hg.android.Configuration;
import com.hg.android.mg.MoreGames;
import com.hg.android.mg.R;
import com.hg.android.mg.notifications.PopupListener;
import com.hg.android.mg.notifications.RemoveAdsNotification;
import com.hg.android.mg.widget.FacebookLikeButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.TreeMap;

/**
 * The more-games library as an app would use it: mvn -q -B test -Dtest=MoreGamesLibraryExample
 * -Dsurefire.failIfNoSpecifiedTests=false (Robolectric is the device; the test method taps the
 * popup's buttons and prints what each did).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MoreGamesLibraryExample {

	/**
	 * The activity is its own PopupListener, so each popup button reports through one of the three
	 * methods below.
	 */
	public static class ExampleActivity extends Activity implements PopupListener {
		RemoveAdsNotification mRemoveAds;
		FacebookLikeButton mLike;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// the features (removeads: timeout, count) come from assets/config.plist
			Configuration.init(this);
			LinearLayout root = new LinearLayout(this);
			// as a layout would declare it: <com.hg.android.mg.widget.FacebookLikeButton app:what=... />
			mLike = new FacebookLikeButton(this, Robolectric.buildAttributeSet()
					.addAttribute(R.attr.what, "http://www.facebook.com/examplestudio")
					.addAttribute(R.attr.layout, "box_count").build());
			root.addView(mLike);
			setContentView(root);

			// One notification serves every display in run, and each display opens a new dialog
			// that is then fetched as the latest.
			mRemoveAds = new RemoveAdsNotification();
			mRemoveAds.setOnPopupListener(this);
		}

		public void onAccept() {
			System.out.println("    listener: onAccept -> the app starts its remove-ads purchase");
		}

		public void onPostpone() {
			System.out.println("    listener: onPostpone -> asked again later");
		}

		public void onReject() {
			System.out.println("    listener: onReject -> never asked again");
		}
	}

	@Test
	public void run() throws InterruptedException {
		ExampleActivity activity = Robolectric.setupActivity(ExampleActivity.class);
		System.out.println("== FacebookLikeButton ==");
		System.out.println("  loads " + shadowOf(activity.mLike).getLastLoadedUrl());

		System.out.println("== RemoveAdsNotification ==");
		// The buttons map to listener calls this way: later gives onPostpone, buy gives onAccept
		// and never gives onReject, so each pass prints a different call.
		int[] buttons = { R.id.dlc_remove_ads_later, R.id.dlc_remove_ads_buy, R.id.dlc_remove_ads_never };
		for (int id : buttons) {
			activity.mRemoveAds.display(activity);
			// The main looper is idled before reading the latest dialog, which is the order the
			// library's tests also use.
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			Button button = (Button) dialog.findViewById(id);
			System.out.println("  popup shown: \"" + activity.getString(R.string.T_INNAPP_REMOVE_ADS) + "\"");
			// the popup ignores taps for two seconds after it shows
			Thread.sleep(2100);
			System.out.println("  tap \"" + button.getText() + "\"");
			button.performClick();
			// Shows whether the tap dismissed the dialog.
			System.out.println("    popup still showing: " + dialog.isShowing());
			// A TreeMap sorts the preference keys, and removing the class-name prefix leaves the
			// short key names.
			System.out.println("    schedule: " + new TreeMap<>(MoreGames.getSharedPreferences().getAll()).toString()
					.replace(RemoveAdsNotification.class.getName() + ".", ""));
		}
	}
}
