/*
 * Keeps a single Google Analytics tracker in static state so that any class can send screen views
 * and events without holding the Application. The constructor stores the instance in a static
 * field, and every static method reads that field. Initialize must run before the first send,
 * because getTracker builds the tracker once, lazily, with whatever property ID is stored at that
 * moment.
 */
package jp.ixrono.analytics;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
	private static String mPropertyID = "";
	private static AnalyticsApplication mApplication = null;
	private static Tracker mTracker = null;
	
	public AnalyticsApplication() {
		mApplication = this;
	}
	
	public static void Initialize(String propertyID){
		mPropertyID = propertyID;
	}

    /**
     * The method is synchronized so that two threads arriving first cannot each build a tracker;
     * every later call returns the cached one.
     */
    synchronized Tracker getTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mApplication);
            mTracker = analytics.newTracker(mPropertyID);
        }
        return mTracker;
    }
    
    public static void setScreenName(String name) {
    	Tracker t = mApplication.getTracker();
    	t.setScreenName(name);
    	// After the screen name is set on the tracker, the app-view hit sent here carries that
    	// name.
    	t.send(new HitBuilders.AppViewBuilder().build());
    }
    
    public static void trackEvent(String category, String action, String label, long value) {
    	Tracker t = mApplication.getTracker();
    	t.send(new HitBuilders.EventBuilder()
    			.setCategory(category)
    			.setAction(action)
    			.setLabel(label)
    			.setValue(value)
    			.build());
    }

    public static void reportActivityStart(Activity activity) {
        GoogleAnalytics.getInstance(mApplication).reportActivityStart(activity);
    }
    
    public static void reportActivityStop(Activity activity) {
        GoogleAnalytics.getInstance(mApplication).reportActivityStop(activity);
    }
}
