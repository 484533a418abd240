package com.hg.gunsandglory.harness;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host side: Android's Activity.removeDialog dismisses the managed dialog; Robolectric's own
 * shadow only forgets it and leaves it showing.
 */
@Implements(Activity.class)
public class ShadowDialogActivity extends ShadowActivity {
  @Implementation
  @Override
  protected void removeDialog(int id) {
    // The dialog is looked up before super forgets the id.
    Dialog dialog = getDialogById(id);
    if (dialog != null) {
      dialog.dismiss();
    }
    super.removeDialog(id);
  }
}
