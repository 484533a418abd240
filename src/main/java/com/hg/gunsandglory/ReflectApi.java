package com.hg.gunsandglory;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;

public class ReflectApi {

    private static Method mTransitionOverride;

    // Cleared once the reflective call fails, so it is not attempted again
    private static boolean mHasTransitionOverride = true;

    /**
     * Perform a sane override of pending transition animations
     *
     * @param base
     * @param enterAnim
     * @param exitAnim
     */
    public static void overridePendingTransition(final Activity base, final int enterAnim, final int exitAnim) {
	if (mHasTransitionOverride) {
	    try {
		if (mTransitionOverride == null) {
		    // Looked up once and cached; later calls reuse the Method.
		    mTransitionOverride = Activity.class.getMethod("overridePendingTransition", new Class[] {
			    Integer.TYPE, Integer.TYPE });
		}
		// Any failure, whether lookup or invoke, clears the flag, so every later call does
		// nothing.
		mTransitionOverride.invoke(base, Integer.valueOf(enterAnim), Integer.valueOf(exitAnim));
	    } catch (final Exception e) {
		Log.w("ReflectAPI", "overridePendingTransition() not supported");
		mHasTransitionOverride = false;
	    }
	}
    }
}
