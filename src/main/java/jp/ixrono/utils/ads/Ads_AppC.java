/*
 * Creates and keeps an AppCCloud client for the activity given to init.
 */
package jp.ixrono.utils.ads;

import android.app.Activity;

import net.app_c.cloud.sdk.AppCCloud;

public class Ads_AppC {
	private AppCCloud mAppCCloud;
	
	public void init(Activity activity) {
		mAppCCloud = new AppCCloud(activity);
	}
}
