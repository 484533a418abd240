// Stand-in for the AppC Cloud SDK moving icon: net.app_c.cloud.sdk.AppCMoveIconView, an empty view (no network).
package net.app_c.cloud.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AppCMoveIconView extends View {
	public AppCMoveIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
