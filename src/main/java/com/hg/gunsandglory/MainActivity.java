/*
 * Hosts the game's sub-activities as an ActivityGroup and records itself in a static field in
 * onCreate, so getInstance returns null until that has run. Volume and menu keys get the group's
 * default handling. Every other key press and release is passed to the currently shown child
 * activity, and returns false when there is none.
 */
package com.hg.gunsandglory;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The "main" activity - will do nothing but host the sub activities
 * 
 */
public class MainActivity extends ActivityGroup {

  private static MainActivity instance;

  /**
   * Neither field is read or written by the code in this class.
   */
  private static int activityID = 0; 
  private static boolean launched = false;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    instance = this;
  }
  
  @Override
  protected void onStart() {
    super.onStart();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  protected void onStop() {
    super.onStop();
  }
  
  public static MainActivity getInstance() {
    return instance;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_UP:
      case KeyEvent.KEYCODE_VOLUME_DOWN:
      case KeyEvent.KEYCODE_MENU:
      {
        return super.onKeyDown(keyCode, event);
      }
      default:
      {
        // The child's own return value is passed on, so whether the key counts as handled depends
        // on the child activity.
        Activity activity = getCurrentActivity();
        if (null != activity) {
          return activity.onKeyDown(keyCode, event);
        }
      }
    }
    return false;
  }
  
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {

    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_UP:
      case KeyEvent.KEYCODE_VOLUME_DOWN:
      case KeyEvent.KEYCODE_MENU:
      {
        return super.onKeyUp(keyCode, event);
      }
      default:
      {
        Activity activity = getCurrentActivity();
        if (null != activity) {
          return activity.onKeyUp(keyCode, event);
        }
      }
    }
    return false;
  }
  
}
