// Stand-in for the AppC Cloud SDK banner: net.app_c.cloud.sdk.AppCBannerView, an empty view (no network).
package net.app_c.cloud.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AppCBannerView extends View {
	public AppCBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
