package com.hg.gunsandglory.harness;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host side: replaces Robolectric's own ActivityGroup shadow (whose getCurrentActivity() always
 * answers null), so the real LocalActivityManager hosts the game's screens.
 */
@Implements(ActivityGroup.class)
public class ShadowRealActivityGroup extends ShadowActivity {
}
