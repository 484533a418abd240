/*
 * Runs the jp.ixrono library as an app would and prints what each step did, without asserting
 * anything. ExampleApp sets up analytics; ExampleActivity wires AdManager, SNSManager,
 * MoreGamesManager and RewardManager into its lifecycle; the single test drives that activity
 * through launches, back presses, restarts, taps and a simulated day. After each step, helpers
 * read the started intent, the footer's view, the ad preferences and any new log lines whose tags
 * are in STAND_INS, so the printed order follows the lifecycle calls.
 */
package jp.ixrono.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import jp.ixrono.analytics.AnalyticsApplication;
import jp.ixrono.utils.Utils;
import jp.ixrono.utils.ads.AdManager;
import jp.ixrono.utils.ads.AdType;
import jp.ixrono.utils.moregames.MoreGamesManager;
import jp.ixrono.utils.reward.RewardManager;
import jp.ixrono.utils.sns.SNSManager;
import jp.ixrono.view.text.DrawTextView;
import jp.ixrono.view.text.Hyphenation;
import jp.ixrono.view.text.WrapTextViewFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The jp.ixrono library as an app would use it: mvn -q -o -B test -Dtest=IxronoLibraryExample
 * (Robolectric is the device; the test method does the user's taps and prints what happened).
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(application = IxronoLibraryExample.ExampleApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IxronoLibraryExample {

	/**
	 * Application for the run; Initialize is called after super.onCreate(), before any activity
	 * uses the tracker.
	 */
	public static class ExampleApp extends AnalyticsApplication {
		@Override
		public void onCreate() {
			super.onCreate();
			Initialize("UA-00000000-1");
		}
	}

	/**
	 * Its fields are package-visible so the test can read the managers and the last granted bonus
	 * day directly.
	 */
	public static class ExampleActivity extends Activity {
		AdManager mAdManager;
		SNSManager mSNS;
		MoreGamesManager mMoreGames;
		RewardManager mReward;
		int mBonusDay;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			RelativeLayout root = new RelativeLayout(this);
			setContentView(root);

			mAdManager = new AdManager(this);
			mAdManager.setLayout(root);
			mAdManager.initAdWKB();
			mAdManager.initAdBanner(mAdManager.getAdFotterTop());
			mAdManager.setPopupProbability(3);
			mAdManager.setOnStartPopupProbability(2);
			mAdManager.setAdBannerTypeRandom(new int[] { AdType.ADTYPE_ADWKB });
			mAdManager.setAdBannerRamdom();
			mAdManager.setVisible(true);

			mSNS = new SNSManager(this);
			mSNS.init();
			mSNS.addImageButton(mSNS.getTwitter());
			mSNS.addImageButton(mSNS.getLine());
			mSNS.addImageButton(mSNS.getBlank());
			mSNS.addImageButton(mSNS.getFacebook());
			mSNS.addImageButton(mSNS.getGPlus());

			mMoreGames = new MoreGamesManager(this);
			mMoreGames.init();
			mMoreGames.addImageButton(mMoreGames.getButtonFarmFrenzy());
			mMoreGames.addImageButton(mMoreGames.getButtonZombieKingdom());
			mMoreGames.addImageButton(mMoreGames.getButtonMoreGames());
			mMoreGames.setOnClickListenerMoreGames(v -> mAdManager.onClickButtonMoreGames());

			mReward = new RewardManager(this);
			// The listener only records the day count; the test reads and resets it through
			// bonus().
			mReward.setOnRewardListener(count -> mBonusDay = count);
		}

		@Override
		protected void onStart() {
			super.onStart();
			// onStart runs on each start and restart, so popupOnStart is asked again every time
			// the test restarts the activity.
			AnalyticsApplication.reportActivityStart(this);
			mAdManager.onStart();
			mAdManager.popupOnStart();
		}

		@Override
		protected void onResume() {
			super.onResume();
			AnalyticsApplication.setScreenName("/Example");
			// Asked on every resume; RewardManager decides whether a bonus is due.
			mReward.popupRewardDailyBonus();
		}

		@Override
		protected void onStop() {
			AnalyticsApplication.reportActivityStop(this);
			super.onStop();
		}

		@Override
		public void onBackPressed() {
			// Without super.onBackPressed(), back never finishes the activity; the ad manager
			// handles the press instead.
			mAdManager.onClickButtonBack();
		}
	}

	/**
	 * Log tags that newLogs keeps; lines with any other tag are skipped.
	 */
	private static final List<String> STAND_INS = Arrays.asList("Bead", "AdController", "AppCCloud", "GameFeat", "GoogleAnalytics");
	private ExampleActivity mActivity;
	/**
	 * Count of ShadowLog entries already looked at; newLogs starts after it.
	 */
	private int mLogsSeen;

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		// the device's part: every device has an ANDROID_ID
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

		System.out.println("(deeper indented lines: what the ad and analytics SDK stand-ins logged)");
		System.out.println("== app start; AdManager ==");
		// setup() runs create, start and resume, so the first onStart and the first daily bonus
		// request happen here; bonus(first) reports that bonus later.
		ActivityController<ExampleActivity> ctl = Robolectric.buildActivity(ExampleActivity.class).setup();
		mActivity = ctl.get();
		idle();
		LinearLayout frame = mActivity.findViewById(jp.ixrono.utils.R.id.ads_parent);
		System.out.println("  footer at y=" + mActivity.mAdManager.getAdFotterTop() + ", visible: " + mActivity.mAdManager.getVisible());
		System.out.println("  footer shows: " + banner(frame) + newLogs());
		tap(frame.getChildAt(0), "house banner");
		// Each back press goes to AdManager, and the preferences show how far the exit-popup count
		// has got.
		for (int i = 1; i <= 3; i++) {
			mActivity.onBackPressed();
			System.out.println("  back #" + i + ": footer shows " + banner(frame) + ", exit-popup count in preferences "
					+ prefs("mPopupCurrentCount") + " (shows every 3rd)");
		}
		tap(frame.getChildAt(0), "house banner");
		// Switches the footer from the house banner to an AdMob banner; idle lets posted view work
		// finish before banner() reads the footer.
		mActivity.mAdManager.setAdBanner(mActivity.mAdManager.getAdBanner(AdType.ADTYPE_ADMOB));
		idle();
		System.out.println("  AdMob banner: " + banner(frame));
		mActivity.mAdManager.onExit();
		System.out.println("  exit ad, footer shows " + banner(frame) + newLogs());
		for (int i = 1; i <= 2; i++) {
			// pause, stop, restart and resume run onStop and then onStart again, so each pass
			// reports one more start.
			ctl.pause().stop().restart().resume();
			System.out.println("  restart #" + i + ": start-popup count in preferences " + prefs("mOnStartPopupCurrentCount")
					+ " (shows every 2nd)" + newLogs());
		}
		// Kept so that its bonus day, granted at the first launch, can be printed in the
		// RewardManager section.
		ExampleActivity first = mActivity;
		// A second launch builds a new activity and a new AdManager; prefs() reads the same
		// preferences file, so it shows whether the stored start count carried over.
		ctl = Robolectric.buildActivity(ExampleActivity.class).setup();
		mActivity = ctl.get();
		System.out.println("  app launched again: a new AdManager went on from the stored count, start-popup count now "
				+ prefs("mOnStartPopupCurrentCount") + newLogs());

		System.out.println("== SNSManager ==");
		LinearLayout sns = mActivity.mSNS.getSNSLayout();
		for (int i = 0; i < sns.getChildCount(); i++) {
			CharSequence word = sns.getChildAt(i).getContentDescription();
			// Children without a content description are printed as spacers.
			tap(sns.getChildAt(i), word == null ? "spacer" : word.toString());
		}

		System.out.println("== MoreGamesManager ==");
		LinearLayout more = mActivity.mMoreGames.getMoreGamesLayout();
		for (int i = 0; i < more.getChildCount(); i++) {
			tap(more.getChildAt(i), String.valueOf(more.getChildAt(i).getContentDescription()));
		}

		System.out.println("== RewardManager (onResume runs the daily bonus) ==");
		// bonus() clears mBonusDay after reading it, so each line shows only the grant made since
		// the previous line.
		System.out.println("  first launch: " + bonus(first));
		System.out.println("  second launch, same day: " + bonus(mActivity));
		// pause then resume calls onResume again, which asks for the daily bonus a second time on
		// the same day.
		ctl.pause().resume();
		System.out.println("  resumed, same day: " + bonus(mActivity));
		// Moving the clock forward a day makes the next resume's request fall on a new day.
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		ctl.pause().resume();
		System.out.println("  resumed a day later: " + bonus(mActivity));

		System.out.println("== text wrapping ==");
		String ja = "ガンマンを雇って町を守ろう。「保安官バッジ」を集めると、ユニットがパワーアップ！^準備はいいか？";
		System.out.println("  Utils.divideStr, 160 px:");
		// divideStr gets the text with its '^' unchanged, while Hyphenation below gets '^' turned
		// into a line break.
		print(Utils.divideStr(ja, 16, 160));
		TextView tv = new TextView(mActivity);
		tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 16);
		// Lays the view out at 176 by 400 so it has a width when it is passed to Hyphenation and
		// WrapTextViewFilter below.
		tv.layout(0, 0, 176, 400);
		System.out.println("  Hyphenation, 10 characters a line:");
		print(Hyphenation.japaneseHyphenationInCharacters(ja.replace('^', '\n'), tv, 10).toString().split("\n"));
		// The filter is set before setText because TextView runs its input filters on the text it
		// is given, so the stored text comes back already wrapped.
		tv.setFilters(new android.text.InputFilter[] { new WrapTextViewFilter(tv) });
		tv.setText("ちょっと待ってくれ「荒野の決闘」は、もうすぐ始まるぞ。");
		System.out.println("  WrapTextViewFilter on a 176 px TextView:");
		print(tv.getText().toString().split("\n"));
		String en = "Hire gunmen, upgrade them and keep the bandits out of town.>Good luck, sheriff!";
		System.out.println("  Utils.divideStrEn, 200 px:");
		print(Utils.divideStrEn(en, 16, 200));
		DrawTextView dtv = new DrawTextView(mActivity);
		dtv.setText(en);
		dtv.layout(0, 0, 200, 200);
		dtv.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		// The line count is (height - 16) / 21; for example, a text height of 79 px gives 63 / 21
		// = 3 lines.
		System.out.println("  DrawTextView, 200 px wide: " + dtv.getLength() + " characters in " + (dtv.getTextHight() - 16) / (16 + 5)
				+ " lines, text height " + dtv.getTextHight() + " px");

		System.out.println("== AnalyticsApplication ==");
		AnalyticsApplication.trackEvent("example", "finished", "all parts", 6);
		System.out.println("  hits the tracker stand-in recorded:");
		// Prints every line logged under the Tracker tag, including the hit just sent, not only
		// those since the last newLogs call.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
			System.out.println("    " + item.msg);
		}
		// trim() drops the line break that newLogs puts before each entry, including the first.
		System.out.println(newLogs().trim());
	}

	/**
	 * idle lets posted click work run first, and getNextStartedActivity removes the intent it
	 * returns, so each tap reports only what its own click started.
	 */
	private void tap(View view, String what) {
		view.performClick();
		idle();
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		System.out.println("  tap " + what + " -> " + (intent == null ? "no activity started"
				: intent.getAction() + " " + (intent.getData() != null ? intent.getData() : intent.getComponent())) + newLogs());
	}

	/**
	 * Describes the footer's first child: a house banner by its drawable's resource entry name,
	 * otherwise the view's class name and, for a group, how many children it holds.
	 */
	private String banner(ViewGroup frame) {
		if (frame.getChildCount() == 0) {
			return "nothing";
		}
		View v = frame.getChildAt(0);
		if (v instanceof ImageView) {
			int id = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
			return "house banner " + mActivity.getResources().getResourceEntryName(id);
		}
		return v.getClass().getSimpleName() + (v instanceof ViewGroup ? " holding " + ((ViewGroup) v).getChildCount() + " ad view(s)" : "");
	}

	private static String bonus(ExampleActivity a) {
		String s = a.mBonusDay == 0 ? "no bonus" : "bonus granted, day #" + a.mBonusDay;
		a.mBonusDay = 0;
		return s;
	}

	/**
	 * Reads an int from the ad manager's preferences; -1 means the key has not been written.
	 */
	private int prefs(String key) {
		return mActivity.getSharedPreferences("preferenceAdManager", 0).getInt(key, -1);
	}

	/** What the ad and analytics stand-ins logged since the last call. */
	private String newLogs() {
		StringBuilder sb = new StringBuilder();
		List<ShadowLog.LogItem> all = ShadowLog.getLogs();
		// Only entries added since the last call are scanned; mLogsSeen is an index into
		// ShadowLog's list of all logs.
		for (ShadowLog.LogItem item : all.subList(mLogsSeen, all.size())) {
			if (STAND_INS.contains(item.tag)) {
				sb.append("\n      ").append(item.tag).append(": ").append(item.msg);
			}
		}
		mLogsSeen = all.size();
		return sb.toString();
	}

	private static void print(String[] lines) {
		for (String line : lines) {
			// Bars mark both ends of each line so that leading and trailing spaces show.
			System.out.println("    |" + line + "|");
		}
	}

	/**
	 * Runs the tasks already posted to the main looper without advancing its clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
