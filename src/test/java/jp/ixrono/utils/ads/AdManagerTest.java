/*
 * Robolectric tests for AdManager's footer banner and popup counter and for the Ads_WKB house
 * banners. Each test runs against a freshly set up blank Activity whose content view is a
 * RelativeLayout. The AdView stub posts its loads to the main looper, so a test idles that looper
 * before it checks views. The popup test reads the counter straight from SharedPreferences.
 */
package jp.ixrono.utils.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import jp.ixrono.analytics.AnalyticsApplication;
import jp.ixrono.utils.R;
import jp.ixrono.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** AdManager's footer and popup counter, and its house banners (Ads_WKB). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AnalyticsApplication.class)
public class AdManagerTest {
	private Activity mActivity;
	private RelativeLayout mRoot;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// ANDROID_ID is fixed before any manager is built, so every test reads the same device id.
		Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		mRoot = new RelativeLayout(mActivity);
		mActivity.setContentView(mRoot);
	}

	@Test
	public void adManagerShowsTheFooterBanner() {
		AdManager ads = new AdManager(mActivity);
		ads.setLayout(mRoot);
		ads.initAdBanner(100);
		ads.setAdBannerTypeRandom(new int[] { AdType.ADTYPE_ADMOB });
		ads.setAdBannerRamdom();
		ads.setVisible(true);
		// The AdView stub adds one empty child only when an ad unit id is set, so after idling, a
		// child count of 1 means the load succeeded; an empty id would leave 0.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup frame = mActivity.findViewById(R.id.ads_parent);
		assertTrue(ads.getVisible());
		assertEquals(1, ((AdView) frame.getChildAt(0)).getChildCount());
	}

	@Test
	public void popupShowsOnEveryCountthCallAndTheCountOutlivesTheManager() {
		AdManager ads = new AdManager(mActivity);
		ads.setPopupProbability(3);
		List<Integer> counts = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			if (i == 2) {
				ads = new AdManager(mActivity);
				ads.setPopupProbability(3);
			}
			ads.popupAdCutIn();
			counts.add(mActivity.getSharedPreferences("preferenceAdManager", 0).getInt("mPopupCurrentCount", -1));
		}
		// With a count of 3, the stored value runs 1, 2, then 0 where the third call reaches 3.
		// The manager built just before that call must have read 2 from preferences for this to
		// hold.
		assertEquals(List.of(1, 2, 0, 1), counts);
	}

	@Test
	public void houseBannersRotateAndOpenTheShownBannersStorePage() throws Exception {
		Utils.init(mActivity);
		Ads_WKB wkb = new Ads_WKB(mActivity);
		wkb.setInterval(1);
		ImageView banner = (ImageView) wkb.getAdBanner();
		int first = shadowOf(banner.getDrawable()).getCreatedFromResId();
		Thread.sleep(200);
		wkb.setInterval(Integer.MAX_VALUE);
		shadowOf(Looper.getMainLooper()).idle();
		int shown = shadowOf(banner.getDrawable()).getCreatedFromResId();
		assertNotEquals(first, shown);
		banner.performClick();
		// If the shown resource is missing from mResId, indexOf gives -1 and the mResUrl lookup
		// throws, so the click is checked against the banner actually on screen.
		int i = java.util.Arrays.stream(wkb.mResId).boxed().toList().indexOf(shown);
		assertEquals("market://details?id=" + wkb.mResUrl[i], shadowOf(mActivity).getNextStartedActivity().getDataString());
	}

}
