/*
 * Runs the state selection screen. Choosing a state sets the LevelPack state code. For every state
 * after the first, the user may first be warned. The screen then either asks whether to continue a
 * saved game or goes to level selection. Dialogs use the Activity showDialog, onCreateDialog and
 * onPrepareDialog methods; each CustomDialog names onDialogOk and onDialogCancel as its callbacks.
 * Pending unit-unlock messages are shown one after another, each confirmation popping the next.
 * The static instance points to the live screen from onCreate until onDestroy.
 */
package com.hg.gunsandglory;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.hg.gunsandglory.datastorage.GameDesignData;
import com.hg.gunsandglory.datastorage.UserProfile;
import com.hg.gunsandglory.game.CustomDialog;
import com.hg.gunsandglory.game.InGameGeneralMessageDialog;
import com.hg.gunsandglory.game.Sound;
import com.hg.gunsandglory.levelpacks.LevelPack;

import jp.ixrono.gunsandglory.gp.R;

public class MapSelectionActivity extends BaseActivity {
	public static final int DIALOG_ID_TEASER = 0;
	public static final int DIALOG_ID_CONTINUE_GAME_QUESTION = 1;
	public static final int DIALOG_ID_UNLOCK_UNIT = 2;
	public static final int DIALOG_ID_MAP_PACK_WARNING = 3;
	public static final int DIALOG_ID_BUY_EVERYTHING_QUESTION = 4;
	
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no map screen exists.
	 */
	public static MapSelectionActivity instance;
	
	private String mTrackingName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MapSelectionActivity.instance = this;
		setContentView(R.layout.screen_map_selection);

		findViewById(R.id.map_button_00).requestFocus();
		
		// Activate Buy button if in-app billing is supported and unlock everything option has not been bought
		View button = findViewById(R.id.map_button_buy_unlock);
		// The buy button is made visible only when billing is supported and the profile has not
		// unlocked everything; otherwise it keeps the visibility set in the layout.
		if (GameActivity.getInstance().isInAppBillingSupported() && ! UserProfile.getCurrentProfile().isEverythingUnlocked()) {
			button.setVisibility(View.VISIBLE);
		}
		
		mTrackingName = "menu/stateselection";
		checkPendingDialogs();
		// Check if there are pending dialogs to pop up
	}

	@Override
	protected void onStart() {
		super.onStart();
		Sound.setBackgroundLoop(R.raw.music_maintheme);
		// Report the current screen to the Google Analytics tracker
		GameActivity.getInstance().trackPageView(mTrackingName, false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeBackgroundDrawable(findViewById(R.id.main_layout));
		instance = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// True marks the key as handled. X and Y open the same buy question as the buy button,
		// passing a null view.
		boolean bRet = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_BUTTON_10:
			onBack();
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
		case KeyEvent.KEYCODE_BUTTON_Y:
			onBuyUnlockPack(null);
			break;
		default:
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}
	
	public void onBack(View v) {
		onBack();
	}

	private void onBack() {
		GameActivity.switchActivity(MainMenuScreenActivity.class);
	}
	
	/**
	 * Only peeks at the queue; the entry is popped later in onCreateDialog. Each unlock
	 * confirmation removes its dialog and calls this again, so the queued messages appear one at a
	 * time until the peek returns a negative value.
	 */
	private void checkPendingDialogs() {
		// Pop up pending dialogs
		if (UserProfile.getCurrentProfile().pendingUnlockDialogPeek() >= 0) {
			showDialog(DIALOG_ID_UNLOCK_UNIT);
		}
	}

	public void onBuyUnlockPack(View v) {
		showDialog(DIALOG_ID_BUY_EVERYTHING_QUESTION);
	}

	/**
	 * For buttons 01 to 05, a warning is shown when the warning for that index has not been
	 * displayed and level 10 of the previous pack is unfinished; for example, Oregon checks
	 * warningDisplayed(2) and isLevelFinished(1, 10). The early return skips the save-game check
	 * until the warning is confirmed. An unknown id keeps the state code that was already set.
	 */
	public void onStateButtonClick(View v) {
		switch (v.getId()) {
		case R.id.map_button_00:
			LevelPack.setStateCode(LevelPack.STATE_CODE_NEW_MEXICO);
			break;
		case R.id.map_button_01:
			LevelPack.setStateCode(LevelPack.STATE_CODE_MISSISSIPPI);
			if (!UserProfile.getCurrentProfile().warningDisplayed(1) && !UserProfile.getCurrentProfile().isLevelFinished(0, 10)) {
				showDialog(MapSelectionActivity.DIALOG_ID_MAP_PACK_WARNING);
				return;
			}
			break;
		case R.id.map_button_02:
			LevelPack.setStateCode(LevelPack.STATE_CODE_OREGON);
			if (!UserProfile.getCurrentProfile().warningDisplayed(2) && !UserProfile.getCurrentProfile().isLevelFinished(1, 10)) {
				showDialog(MapSelectionActivity.DIALOG_ID_MAP_PACK_WARNING);
				return;
			}
			break;
		case R.id.map_button_03:
			LevelPack.setStateCode(LevelPack.STATE_CODE_DAKOTA);
			if (!UserProfile.getCurrentProfile().warningDisplayed(3) && !UserProfile.getCurrentProfile().isLevelFinished(2, 10)) {
				showDialog(MapSelectionActivity.DIALOG_ID_MAP_PACK_WARNING);
				return;
			}
			break;
		case R.id.map_button_04:
			LevelPack.setStateCode(LevelPack.STATE_CODE_NEVADA);
			if (!UserProfile.getCurrentProfile().warningDisplayed(4) && !UserProfile.getCurrentProfile().isLevelFinished(3, 10)) {
				showDialog(MapSelectionActivity.DIALOG_ID_MAP_PACK_WARNING);
				return;
			}
			break;
		case R.id.map_button_05:
			LevelPack.setStateCode(LevelPack.STATE_CODE_ALASKA);
			if (!UserProfile.getCurrentProfile().warningDisplayed(5) && !UserProfile.getCurrentProfile().isLevelFinished(4, 10)) {
				showDialog(MapSelectionActivity.DIALOG_ID_MAP_PACK_WARNING);
				return;
			}
			break;
		default:
			break;
		}

		// When the chosen state has a saved game, the user is asked whether to continue; otherwise
		// the level selection screen opens.
		if (LevelPack.hasSaveGame(this, LevelPack.getStateCode())) {
			showDialog(DIALOG_ID_CONTINUE_GAME_QUESTION);
		} else {
			Intent startLevel = new Intent(GameActivity.getInstance(), LevelSelectionScreenActivity.class);
			GameActivity.switchActivity(startLevel);
		}
	}

	public void onTeaserClick(View v) {
		showDialog(DIALOG_ID_TEASER);
	}

	public void onDialogOk(View v, int iDialogId) {
		switch (iDialogId) {
		case DIALOG_ID_TEASER:
			removeDialog(iDialogId);
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/samplestudio"));
			startActivity(myIntent);
			Sound.pauseAllSounds();
			break;
			
		case DIALOG_ID_BUY_EVERYTHING_QUESTION:
			if (GameActivity.getInstance().isInAppBillingSupported()) { // action required as user agreed to buy
				// The purchase is only requested when billing is still supported at confirmation
				// time; the dialog is removed either way.
				GameActivity.getInstance().getBillingService().requestPurchase("unlock_all", "fromlevellock");
			}
			removeDialog(iDialogId);
			break;
			
		case DIALOG_ID_UNLOCK_UNIT:
			removeDialog(iDialogId);
			// Shows the next queued unlock message, if any.
			checkPendingDialogs();
			break;

		case DIALOG_ID_CONTINUE_GAME_QUESTION:
			removeDialog(iDialogId);
			// Continuing skips level selection and goes straight to the game screen.
			Intent startGame = new Intent(this, GameScreenActivity.class);
			GameActivity.switchActivity(startGame);
			break;

		// Confirming the warning goes on with the state chosen before it.
		case DIALOG_ID_MAP_PACK_WARNING:
			removeDialog(iDialogId);
			onStateButtonClick(v);
			break;
			
		default:
			removeDialog(iDialogId);
			break;
		}

	}

	/**
	 * Declining to continue still leads to level selection; every other dialog is just removed.
	 */
	public void onDialogCancel(int iDialogId, boolean backbutton) {
		switch (iDialogId) {
		case DIALOG_ID_CONTINUE_GAME_QUESTION:
			removeDialog(iDialogId);
			Intent startLevelScreen = new Intent(this, LevelSelectionScreenActivity.class);
			GameActivity.switchActivity(startLevelScreen);
			break;
			
		default:
			removeDialog(iDialogId);
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int iDialogId) {
		Dialog dialog = null;
		
		switch (iDialogId) {
		case DIALOG_ID_TEASER:
			dialog = new CustomDialog(this, R.style.Theme_GunsAndGloryDialog, iDialogId, "onDialogOk", "onDialogCancel");
			dialog.setContentView(R.layout.dialog_teaser);
			((CustomDialog)dialog).setDefaultListeners();
			break;
			
		case DIALOG_ID_CONTINUE_GAME_QUESTION:
			dialog = new CustomDialog(this, R.style.Theme_GunsAndGloryDialog, iDialogId, "onDialogOk", "onDialogCancel");
			dialog.setContentView(R.layout.dialog_question_large);
			((CustomDialog)dialog).setDefaultListeners();
			break;
			
		case DIALOG_ID_UNLOCK_UNIT: {
			int unit = UserProfile.getCurrentProfile().pendingUnlockDialogPop();
			if (unit >= 0) {
				
				InGameGeneralMessageDialog messageDialog = new InGameGeneralMessageDialog(this, R.style.Theme_GunsAndGloryDialog, iDialogId, "onDialogOk", "onDialogOk");
				messageDialog.setContentView(R.layout.dialog_message);
				int []unlockData = GameDesignData.unlockUnitData.get(unit);
				messageDialog.setUpDialog(unlockData[2], unlockData[3]);
				messageDialog.setDefaultListeners();
				
				dialog = messageDialog;
			}
		}
		break;
		
		case DIALOG_ID_MAP_PACK_WARNING:
			dialog = new CustomDialog(this, R.style.Theme_GunsAndGloryDialog, iDialogId, "onDialogOk", "onDialogCancel");
			dialog.setContentView(R.layout.dialog_back);
			((CustomDialog)dialog).setDefaultListeners();
			break;
			
		case DIALOG_ID_BUY_EVERYTHING_QUESTION:
			dialog = new CustomDialog(this, R.style.Theme_GunsAndGloryDialog, iDialogId, "onDialogOk", "onDialogCancel");
			dialog.setContentView(R.layout.dialog_inapp_question_large);		
			((CustomDialog)dialog).setDefaultListeners();
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int iDialogId, Dialog dialog) {
		super.onPrepareDialog(iDialogId, dialog);
		
		// Keep the services alive while dialog is active
		GameActivity.ignoreFocusLost();
		
		switch (iDialogId) {
		case DIALOG_ID_CONTINUE_GAME_QUESTION:
			TextView text = (TextView) dialog.findViewById(R.id.question_dialog_text);
			text.setText(R.string.T_IA_POPUP_RESUME);
			break;
			
		case DIALOG_ID_MAP_PACK_WARNING:
			text = (TextView) dialog.findViewById(R.id.question_dialog_text);
			text.setText(R.string.T_MAPPACK_QUESTION);
			break;
			
		case DIALOG_ID_BUY_EVERYTHING_QUESTION:
			text = (TextView) dialog.findViewById(R.id.question_dialog_text);
			text.setText(R.string.T_IAP_UNLOCK_STATE);
			break;
		}
		
		if (dialog instanceof CustomDialog) {
			((CustomDialog)dialog).startFadeInAnimation();
		}
	}
}
