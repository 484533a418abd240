/*
 * Shows a dialog asking the user to remove ads, with buy, later and never buttons, and it is
 * driven by the "removeads" feature in Configuration. setup reads that feature and reschedules the
 * next showing through the inherited nextNotificationDate and remaining fields. display builds the
 * dialog once on the UI thread, reschedules, persists the state with writeConfig and shows the
 * dialog. onClick sends each button to accept, postpone or reject. Each of these persists the
 * state and tells the optional PopupListener, and the dialog is dismissed afterwards.
 */
package com.hg.android.mg.notifications;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.hg.android.Configuration;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.mg.MoreGames;
import com.hg.android.mg.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 
 * RemoveAdsNotification generates a dialog box popup
 * that asks the user to remove ads from the game
 *
 */
public class RemoveAdsNotification extends Notification implements View.OnClickListener {
	
	/**
	 * Configuration key read by setup, display and acceptDialog; if it is absent, setup closes the
	 * notification.
	 */
	protected static final String FEATURE_NAME = "removeads";

	private Dialog dialog;
	/**
	 * Wall-clock time in milliseconds before which onClick ignores taps.
	 */
	private long locked;
	private PopupListener listener;
	
	@Override
	public void setup() {
		
		// Without the feature, the notification is marked closed and super.setup is skipped, so no
		// schedule is set.
		final NSDictionary remove_ads_feature = Configuration.getFeature(FEATURE_NAME);
		
		if(remove_ads_feature == null)
		{
			closed = true;
			return;
		}
		
		super.setup();
		
		// optional next timeout to next dialog display:
		if(remove_ads_feature.objectForKey("timeout")!=null ||
				remove_ads_feature.objectForKey("count")!=null) {
			
			// Both fields are cleared first, so a key that is absent leaves its field null and
			// overrides whatever super.setup set. For example, timeout 60000 with no count gives a
			// date one minute from now and a null remaining.
			nextNotificationDate = null;
			remaining = null;
			
			// timeout:
			if(remove_ads_feature.objectForKey("timeout") != null)
				nextNotificationDate = new Date(Calendar.getInstance().getTime().getTime() + remove_ads_feature.getIntValue("timeout"));
			
			// count:
			if(remove_ads_feature.objectForKey("count") != null)
				remaining = remove_ads_feature.getIntValue("count");
		}
	}
	
	@Override
	public void display(final Activity context) {

		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog is built only on the first call and reused afterwards; the
				// reschedule, persist and show below run on every call.
				if(dialog==null) {
	
					// google analytics track page view
					if(Configuration.getFeature("google.analytics")!=null)
						GoogleAnalyticsTracker.getInstance().trackPageView("moregames/rateme");
					
					NSDictionary remove_ads_feature = Configuration.getFeature(FEATURE_NAME);
					
					dialog = new Dialog(context);
					dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
					dialog.setContentView(R.layout.dlg_remove_ads);
					dialog.setTitle(R.string.T_INNAPP_REMOVE_ADS);
					dialog.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,android.R.drawable.ic_dialog_info);
					
					Button bt_now = (Button)dialog.findViewById(R.id.dlc_remove_ads_buy);
					Button bt_later = (Button)dialog.findViewById(R.id.dlc_remove_ads_later);
					Button bt_never = (Button)dialog.findViewById(R.id.dlc_remove_ads_never);
					
					if(bt_now!=null)
						bt_now.setOnClickListener(RemoveAdsNotification.this);
					if(bt_later!=null)
						bt_later.setOnClickListener(RemoveAdsNotification.this);
					if(bt_never!=null)
						bt_never.setOnClickListener(RemoveAdsNotification.this);
					
					System.out.println("RemoveAds#HASFEATURENOBUTTON: "+remove_ads_feature.hasKey("buttonnever.hide"));
					if(remove_ads_feature.hasKey("buttonnever.hide")) 
					{
						bt_never.setVisibility(View.GONE);
					}
					
				}
				// Rescheduling here makes the next timeout count from this showing.
				setup();
				
				// write configuration:
				writeConfig(MoreGames.getSharedPreferences());
				
				// Taps are locked for two seconds: a display at t=1000 ms makes clicks before 3000
				// ms no-ops.
				locked = Calendar.getInstance().getTimeInMillis()+2000;
				dialog.show();	
			}
		});
	}

	@Override
	public void onClick(View v) {
		// A tap inside the lock window returns without dismissing the dialog.
		if(this.locked>Calendar.getInstance().getTimeInMillis())
			return;

		if(dialog==null)
			return;

		if(v == null)
			return;

		// Any view other than the three buttons only reaches the dismiss below.
		int viewID = v.getId();
		if(viewID == R.id.dlc_remove_ads_buy) {
			if(Configuration.getFeature("google.analytics")!=null) {
				GoogleAnalyticsTracker.getInstance().trackPageView("moregames/rateme/accept");
				GoogleAnalyticsTracker.getInstance().trackEvent("CAT_MOREGAMES", "ACTION_REMOVEADS_POPUP", "accept", 0);
			}
			acceptDialog();
		} else if(viewID == R.id.dlc_remove_ads_later) {
			if(Configuration.getFeature("google.analytics")!=null) {
				GoogleAnalyticsTracker.getInstance().trackPageView("moregames/rateme/later");
				GoogleAnalyticsTracker.getInstance().trackEvent("CAT_MOREGAMES", "ACTION_REMOVEADS_POPUP", "later", 0);
			}
			postponeDialog();
		} else if(viewID == R.id.dlc_remove_ads_never) {
			if(Configuration.getFeature("google.analytics")!=null) {
				GoogleAnalyticsTracker.getInstance().trackPageView("moregames/rateme/never");
				GoogleAnalyticsTracker.getInstance().trackEvent("CAT_MOREGAMES", "ACTION_REMOVEADS_POPUP", "never", 0);
			}
			rejectDialog();
		}

		dialog.dismiss();
	}
	
	/**
	 * Returns early, with no reschedule or persist, if the feature was removed meanwhile.
	 * Otherwise the listener performs the purchase, and a caught ActivityNotFoundException is
	 * logged before rescheduling continues.
	 */
	private void acceptDialog() {
		try {
			NSDictionary remove_ads_feature = Configuration.getFeature(FEATURE_NAME);
			if(remove_ads_feature==null)
				return;
			
			// the listener handles the acceptance:
			if(listener!=null) {
				listener.onAccept();
			}
			Uri uri = null;
			Log.i("HG.MoreGames", "open remove ads: " + uri);
		} catch (ActivityNotFoundException e) {
			Log.e("HG.MoreGames", "Cannot launch market to remove ads.", e);
		}
		setup();
		
		// write configuration:
		writeConfig(MoreGames.getSharedPreferences());
		
	}

	/**
	 * May be left null; each callback checks for it.
	 */
	public void setOnPopupListener(PopupListener lis) {
		this.listener = lis;
	}
	
	private void postponeDialog() {
		setup();
		
		// write configuration:
		writeConfig(MoreGames.getSharedPreferences());
		
		if(listener!=null)
			listener.onPostpone();
		
	}
	
	/**
	 * close() comes before writeConfig so the closed state is persisted and the popup stops
	 * appearing.
	 */
	private void rejectDialog() {
		close();
		
		// write configuration:
		writeConfig(MoreGames.getSharedPreferences());
		
		if(listener!=null)
			listener.onReject();
		
	}
	
}
