/*
 * Checks that AnalyticsApplication's static calls reach the application's tracker, by reading the
 * hits the tracker recorded.
 */
package jp.ixrono.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = AnalyticsApplication.class)
public class AnalyticsApplicationTest {
	@Test
	public void pageViewsAndEventsReachTheTracker() {
		Application app = RuntimeEnvironment.getApplication();
		AnalyticsApplication.setScreenName("/Menu");
		AnalyticsApplication.trackEvent("level", "won", "Nevada 3", 1200);
		List<Map<String, String>> hits = ((AnalyticsApplication) app).getTracker().getSentHits();
		// setScreenName sends a screenview hit and trackEvent sends an event hit, in call order,
		// so these are the last two hits; any earlier hits are skipped.
		Map<String, String> view = hits.get(hits.size() - 2);
		Map<String, String> event = hits.get(hits.size() - 1);
		assertEquals("screenview /Menu", view.get("&t") + " " + view.get("&cd"));
		assertEquals("event level won Nevada 3 1200",
				String.join(" ", event.get("&t"), event.get("&ec"), event.get("&ea"), event.get("&el"), event.get("&ev")));
	}
}
