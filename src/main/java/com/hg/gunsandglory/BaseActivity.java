/*
 * Base activity for the game's screens. It consumes the search key and the back key release, and
 * it collects garbage when created. removeBackgroundDrawable walks a view tree recursively and
 * clears the images, backgrounds and animations of image views. It also provides empty hooks for
 * locale and billing changes, and shows a thanks toast for the two purchases that remove ads.
 */
package com.hg.gunsandglory;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import jp.ixrono.gunsandglory.gp.R;

public class BaseActivity extends Activity {
	
	public BaseActivity() {
		super();
	}
	
	public void removeBackgroundDrawable(final View currView)
	{
		if(currView != null){
			
			// Groups are only descended into; their own backgrounds are left untouched.
			if(currView instanceof ViewGroup){
				final ViewGroup vg = ((ViewGroup) currView);
				for(int i = 0;i < vg.getChildCount(); i++){
					removeBackgroundDrawable(vg.getChildAt(i));
				}
			}
			else if( (currView instanceof ImageView) || (currView instanceof ImageButton)){
				((ImageView) currView).removeCallbacks(null);
				((ImageView) currView).setImageDrawable(null);
				((ImageView) currView).setBackgroundDrawable(null);
				currView.setAnimation(null);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The second gc collects objects released by the finalizers run in between.
		System.gc();
		System.runFinalization();
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean ret = false;
		// Search key-downs are reported as handled so the default search action never starts.
		switch(keyCode){
		case KeyEvent.KEYCODE_SEARCH:
			ret = true;
		    break;
		default :
			ret = super.onKeyDown(keyCode,event);
		}
		
		return ret;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
	    boolean ret = false;
	    
	    switch(keyCode) {
	    // Back and search releases are consumed, so back does not finish the activity here. Menu
	    // returns false without calling super.
	    case KeyEvent.KEYCODE_BACK:
	    case KeyEvent.KEYCODE_SEARCH:
	      ret = true;
	      break;
	    case KeyEvent.KEYCODE_MENU:
	      ret = false;
	      break;
	    default:
	    	ret = super.onKeyUp(keyCode, event);
	    }
	    return ret;
	  }
	
	public void onLocaleChanged() {
		// implementations override this method
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Called each time a dialog is prepared, just before it is shown.
		GameActivity.ignoreFocusLost();
	}
	
	public void onInAppBillingAvailabilityChanged(boolean available) {
		// implementing class can override
	}
	
	public void onItemPurchased(String itemId, int quantity) {
		final String REMOVE_ADS_ID = "remove_ads";
		final String UNLOCK_ALL_ID = "unlock_all";
		// Only "remove_ads" and "unlock_all" show the thanks toast; other ids do nothing.
		if (REMOVE_ADS_ID.equals(itemId) || UNLOCK_ALL_ID.equals(itemId)) {
			Toast toast = Toast.makeText(this,  getResources().getString(R.string.T_INAPP_THANKS), Toast.LENGTH_LONG);
			toast.show();
		}
	}
}
