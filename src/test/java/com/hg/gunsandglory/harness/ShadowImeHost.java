package com.hg.gunsandglory.harness;

import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * Host side: as on Android, hideSoftInputFromWindow answers whether a shown soft keyboard was
 * hidden; Robolectric's own shadow always answers true.
 */
@Implements(InputMethodManager.class)
public class ShadowImeHost extends ShadowInputMethodManager {
  @Implementation
  @Override
  protected boolean hideSoftInputFromWindow(IBinder windowToken, int flags) {
    // Visibility is read before super hides the keyboard, because after that it is always hidden.
    boolean shown = isSoftInputVisible();
    super.hideSoftInputFromWindow(windowToken, flags);
    return shown;
  }
}
