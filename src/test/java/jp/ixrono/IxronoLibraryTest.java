/*
 * Drives four parts of the jp.ixrono library against a plain Robolectric activity under
 * AnalyticsApplication. Each test builds a manager on mActivity, clicks its views with
 * performClick, and checks either what the activity's shadow recorded as started or what the
 * layout and listeners report. Layout checks idle the main looper between calls so that
 * requestLayout and gravity changes take effect before positions are read.
 */
package jp.ixrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.ixrono.analytics.AnalyticsApplication;
import jp.ixrono.utils.Utils;
import jp.ixrono.utils.moregames.MoreGamesManager;
import jp.ixrono.utils.reward.RewardManager;
import jp.ixrono.utils.sns.SNSManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** SNS buttons, more-games icons, web browser and daily bonus, as an app's activity uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AnalyticsApplication.class)
public class IxronoLibraryTest {
	/**
	 * JUnit creates a new instance for each test, so every test gets its own activity, already
	 * through create, start and resume by setup().
	 */
	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void snsButtonsAreAddedScaledAndStartTheirIntents() {
		SNSManager sns = new SNSManager(mActivity);
		sns.setScale(2f);
		sns.init();
		sns.addImageButton(sns.getTwitter());
		View twitter = sns.getSNSLayout().getChildAt(0);
		assertEquals(170, twitter.getLayoutParams().width);
		assertEquals(160, twitter.getLayoutParams().height);
		twitter.performClick();
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("https://twitter.com/intent/tweet?text=+%23%E3%83%95%E3%82%A1%E3%83%BC%E3%83%A0%E3%83%95%E3%83%AC"
				+ "%E3%83%B3%E3%82%B8%E3%83%BC&url=http%3A%2F%2Fgame.example%2F", intent.getDataString());
		// a moved row keeps its size through a later layout pass
		shadowOf(Looper.getMainLooper()).idle();
		// With the row placed at (10, 20), a right and bottom of 180 leave 170 by 160, the
		// button's asserted size, so the later layout pass neither shrinks nor stretches it.
		sns.move(10, 20);
		sns.getSNSLayout().requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		View row = sns.getSNSLayout();
		assertEquals(List.of(10, 20, 180, 180), List.of(row.getLeft(), row.getTop(), row.getRight(), row.getBottom()));
	}

	@Test
	public void moreGamesIconsOpenTheStoreOrTheAppsListener() {
		MoreGamesManager more = new MoreGamesManager(mActivity);
		more.init();
		more.addImageButton(more.getButtonFarmFrenzy());
		more.addImageButton(more.getButtonMoreGames());
		View[] clicked = new View[1];
		more.setOnClickListenerMoreGames(v -> clicked[0] = v);
		ViewGroup icons = more.getMoreGamesLayout();
		assertEquals(90, icons.getChildAt(0).getLayoutParams().width);
		icons.getChildAt(0).performClick();
		assertEquals("market://details?id=com.wkb.farmfrenzylite", shadowOf(mActivity).getNextStartedActivity().getDataString());
		icons.getChildAt(1).performClick();
		assertEquals(icons.getChildAt(1), clicked[0]);
		// The more-games icon runs the app's listener instead of starting an activity, so nothing
		// is queued once the store intent has been taken.
		assertNull(shadowOf(mActivity).getNextStartedActivity());
		// centred, then moved: the row keeps its size
		more.setGravity(Gravity.CENTER);
		shadowOf(Looper.getMainLooper()).idle();
		more.move(30, 40);
		shadowOf(Looper.getMainLooper()).idle();
		// Right minus left gives 180 and bottom minus top gives 80: the row's measured size is
		// kept through the centring and the move to (30, 40).
		assertEquals(List.of(30, 40, 210, 120), List.of(icons.getLeft(), icons.getTop(), icons.getRight(), icons.getBottom()));
	}

	@Test
	public void webBrowserOpensTheUrl() throws Exception {
		// LaunchWebBrowser takes no context; its intent shows up on the shadow of mActivity, the
		// activity handed to Utils.init.
		Utils.init(mActivity);
		// Robolectric reports target SDK 24, where the application context may still start it; the manifest says 34.
		mActivity.getApplicationInfo().targetSdkVersion = 34;
		Utils.LaunchWebBrowser("http://game.example/");
		assertEquals("http://game.example/", shadowOf(mActivity).getNextStartedActivity().getDataString());
	}

	@Test
	public void dailyBonusOncePerDay() {
		List<Integer> days = new ArrayList<>();
		RewardManager reward = new RewardManager(mActivity);
		reward.setOnRewardListener(days::add);
		reward.popupRewardDailyBonus();
		// The second call on the same day grants nothing, so only one 1 lands in days.
		reward.popupRewardDailyBonus();
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		// A fresh RewardManager, as after a relaunch, still knows that day 1 was granted: once the
		// clock moves a day it grants 2 just once, giving [1, 2].
		RewardManager relaunched = new RewardManager(mActivity);
		relaunched.setOnRewardListener(days::add);
		relaunched.popupRewardDailyBonus();
		relaunched.popupRewardDailyBonus();
		assertEquals(List.of(1, 2), days);
	}
}
