/*
 * A themed dialog whose OK and Cancel actions are public methods on the owning activity, found by
 * name through reflection when the dialog is built. Clicks and hardware keys both lead to onOk or
 * onCancel, which play a click sound and run a scale-up close animation. When the animation ends
 * they strip image drawables from the layout and only then invoke the activity method. mDisposed
 * is set as soon as closing starts and isAnimating while the fade-in runs, and either one makes
 * input and focus handling return early. Static flags record that the game was suspended when the
 * dialog lost focus, so the game thread can be woken when focus returns.
 */
package com.hg.gunsandglory.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.hg.gunsandglory.GameActivity;
import com.hg.gunsandglory.GameScreenActivity;
import com.hg.gunsandglory.MapSelectionActivity;
import com.hg.gunsandglory.widget.PsxImageButton;

import java.lang.reflect.Method;

import jp.ixrono.gunsandglory.gp.R;

public class CustomDialog extends Dialog implements View.OnClickListener
{

    /**
     * Set when a dialog loses window focus. On regained focus it causes the game thread to be
     * woken once, and then it is cleared.
     */
    public static boolean isCustomDialogSuspend = false;
	/**
	 * Set to true right after the game thread is woken, and cleared by onStart.
	 */
	public static boolean isCustomDialogRepaint = false;

	/**
	 * Identifies which dialog this is. It is passed back to every activity callback and selects
	 * the special cases below.
	 */
	protected int mDialogID;

    /**
     * Must be a public (View, int) method on the context's class. It stays null if lookup fails,
     * and then onOk does nothing.
     */
    protected Method mOnOk;
    /**
     * Must be a public (int, boolean) method on the context's class. If it is null, onCancel does
     * nothing.
     */
    private Method mOnCancel;

    private boolean mDisposed;

    private boolean isAnimating;

    public CustomDialog(Context context, int theme, int dialogID, String onOk, String onCancel)
    {
        super(context, theme);
        mDialogID = dialogID;
        mDisposed = false;
        if (onOk != null)
        {
            try
            {
                // getMethod finds only public methods, inherited ones included. A failed lookup is
                // only logged.
                mOnOk = context.getClass().getMethod(onOk, View.class, int.class);
            }
            catch (Exception e)
            {
                Log.e("GnG", "Cannot access method: " + onOk + " in " + context.getClass());
            }
        }
        if (onCancel != null)
        {
            try
            {
                mOnCancel = context.getClass().getMethod(onCancel, int.class, boolean.class);
            }
            catch (Exception e)
            {
                Log.e("GnG", "Cannot access method: " + onCancel + " in " + context.getClass());
            }
        }

        // The context must be an Activity or this cast throws. The owner is the target of every
        // reflective call.
        setOwnerActivity((Activity) context);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (mDisposed || isAnimating)
        {
            return;
        }

        // Regaining focus resumes music and, if the dialog lost focus earlier during a game,
        // restarts the game thread.
        if (hasFocus)
        {
            Sound.resumeMusic();

       	    if(isCustomDialogSuspend && Playfield.instance != null)
    	    {
        		isCustomDialogSuspend = false;

			    if(Playfield.mThread != null)
			    {
				    Playfield.mThread.setRunning(true);

					// notify must be called while holding the thread object's monitor, hence the
					// synchronized block.
					synchronized(Playfield.mThread)
					{
						Playfield.mThread.notify();
    					CustomDialog.isCustomDialogRepaint = true;
					}
			    }
        	}
        }
        else
        {
			// Losing focus marks the game as suspended and forwards the event to the current
			// GameActivity.
			isCustomDialogSuspend = true;
			GameActivity.getInstance().onWindowFocusChanged(hasFocus);
        }
    }


	@Override
	protected void onStart()
	{
		super.onStart();

        // Clears flags left by an earlier dialog so a new one does not resume or repaint on its
        // first focus gain.
        CustomDialog.isCustomDialogSuspend = false;
        CustomDialog.isCustomDialogRepaint = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}


	public void setDefaultListeners()
    {
        View buttonOK = findViewById(R.id.dialog_ok);
        if (buttonOK != null)
        {
            buttonOK.setOnClickListener(this);
            // Buttons are made non-focusable, so key presses are handled by onKeyUp below rather
            // than by a focused button.
            buttonOK.setFocusable(false);
        }

        View buttonCancel = findViewById(R.id.dialog_cancel);
        if (buttonCancel != null)
        {
            buttonCancel.setOnClickListener(this);
            buttonCancel.setFocusable(false);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	// Keys are swallowed while the dialog is closing or fading in.
    	if(mDisposed || isAnimating)
    	{
    		return true;
    	}

        // On devices that have a BUTTON_1 key, the centre D-pad key is ignored.
        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_1) && keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        {
            return true;
        }

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_BUTTON_1:
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_3:
                // When there is an OK button, confirm keys act only while it is visible but are
                // consumed either way. The handler receives the root view, not the button.
                View view = findViewById(R.id.dialog_ok);
                if (view != null)
                {
                    if (view.getVisibility() == View.VISIBLE)
                    {
                        onOk(findViewById(R.id.dialog_root_view));
                    }
                    return true;
                }
                else if (mDialogID == GameScreenActivity.DIALOG_ID_PAUSE_GAME)
                {
                    // The pause dialog without an OK button confirms only on BUTTON_3, then passes
                    // the release on as ENTER to the default handling.
                    if (keyCode == KeyEvent.KEYCODE_BUTTON_3)
                    {
                        onOk(findViewById(R.id.dialog_root_view));
                        return super.onKeyUp(KeyEvent.KEYCODE_ENTER, event);
                    }
                    return true;
                }
                else
                {
                    onOk(findViewById(R.id.dialog_root_view));
                    return true;
                }
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_2:
                // Back keys cancel when a visible Cancel button exists or when there is none at
                // all. If the Cancel button exists but is hidden, they confirm instead and pass
                // the Cancel view to onOk.
                view = findViewById(R.id.dialog_cancel);
                if (view != null)
                {
                    if (view.getVisibility() == View.VISIBLE)
                    {
                        onCancel(true);
                        return true;
                    }
                    onOk(view);
                    return true;
                }
                else
                {
                    onCancel(true);
                    return true;
                }
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_10:
                // START closes the pause dialog only when the game screen owns it. Otherwise the
                // key leaves the switch and goes to the default handling.
                if (mDialogID == GameScreenActivity.DIALOG_ID_PAUSE_GAME && getOwnerActivity() == GameScreenActivity.instance)
                {
                    onCancel(true);
                    return true;
                }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View v)
    {
		if(mDisposed || isAnimating)
		{
			return;
		}

		// Button clicks pass false for backKey, while key presses pass true.
		switch (v.getId())
        {
        case R.id.dialog_ok:
            onOk(v);
            break;
        case R.id.dialog_cancel:
            onCancel(false);
            break;
        }
    }

    protected void onOk(final View v)
    {
        if (mOnOk != null)
        {
            // dialog 9: new highscore name entry
            if (mDialogID == GameScreenActivity.DIALOG_ID_NEW_HIGHSCORE)
            {
                // In the highscore dialog, the first OK while the keyboard is open only hides the
                // keyboard and moves focus to the OK button. hideSoftInputFromWindow returns true
                // only when it hid something, so the next OK goes on to close the dialog.
                EditText editText = (EditText)findViewById(R.id.dialog_new_highscore_name_edit_text);
                if (editText != null)
                {
                    InputMethodManager mgr = (InputMethodManager) getOwnerActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0))
                    {
                        PsxImageButton b = (PsxImageButton)findViewById(R.id.dialog_ok);
                        if (b != null)
                        {
                            editText.setFocusable(false);
                            b.requestFocus();
                        }
                        return;
                    }
                }
            }
            // Marking the dialog disposed before the animation blocks further input while it runs.
            mDisposed = true;
            Sound.playSound(R.raw.sound_wood_button);

            Animation trans = AnimationUtils.loadAnimation(getContext(), jp.telteza.R.anim.scale_up);
            trans.setAnimationListener(new Animation.AnimationListener()
            {

                public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}

                public void onAnimationEnd(Animation animation)
                {
                	// Drawables are removed only once the close animation has finished, and before
                	// the callback runs.
                	removeBackgroundDrawable(findViewById(R.id.dialog_root_view));

                    try
                    {
                        // The arguments match the (View, int) signature looked up in the
                        // constructor.
                        mOnOk.invoke(getOwnerActivity(), v, mDialogID);
                    }
                    catch (Exception e)
                    {
                        Log.e("GnG", "Cannot invoke onOK()", e);
                    }
                }
            });
            findViewById(R.id.dialog_root_view).startAnimation(trans);
        }
    }

    private void onCancel(final boolean backKey)
    {
        if (mOnCancel != null)
        {
            // dialog 9: new highscore name entry
            if (mDialogID == GameScreenActivity.DIALOG_ID_NEW_HIGHSCORE)
            {
                // Cancel never closes the highscore dialog. It makes the name field focusable
                // again and forces the soft keyboard open.
                EditText editText = (EditText)findViewById(R.id.dialog_new_highscore_name_edit_text);
                if (editText != null)
                {
                    editText.setFocusable(true);
                    editText.requestFocus();

                    InputMethodManager mgr = (InputMethodManager) getOwnerActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                }
            }
            else
            {

                mDisposed = true;
                Sound.playSound(R.raw.sound_wood_button);

                Animation trans = AnimationUtils.loadAnimation(getContext(), jp.telteza.R.anim.scale_up);
                trans.setAnimationListener(new Animation.AnimationListener()
                {

                    public void onAnimationStart(Animation animation)
                    {
                        findViewById(R.id.dialog_root_view).invalidate();
                    }

                    public void onAnimationRepeat(Animation animation) {}

                    public void onAnimationEnd(Animation animation)
                    {
	                    removeBackgroundDrawable(findViewById(R.id.dialog_root_view));

                        try
                        {
                            // The arguments match the (int, boolean) signature.
                            mOnCancel.invoke(getOwnerActivity(), mDialogID, backKey);
                            // dialog 8: final stats
                            if (mDialogID == GameScreenActivity.DIALOG_ID_FINAL_STATS)
                            {
                                // After the final stats dialog is cancelled, the game either opens
                                // highscore name entry or returns to map selection. An exception
                                // from the callback skips this step as well.
                                if(GunsAndGloryThread.checkOnOutputForHighscore(true))
                                {
                                    GameScreenActivity.okOnFinalStats = false;
                                    GameScreenActivity.instance.displayDialog(GameScreenActivity.DIALOG_ID_NEW_HIGHSCORE);
                                }
                                else
                                {
                                    GameActivity.switchActivity(MapSelectionActivity.class);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e("GnG", "Cannot invoke onCancel()", e);
                        }
                    }
                });
            	findViewById(R.id.dialog_root_view).startAnimation(trans);
            }
        }
    }

    private void removeBackgroundDrawable(final View currView)
    {
        // Walks the view tree depth first and recurses into ViewGroups. ImageButtons are skipped,
        // so buttons keep their images.
        if (currView instanceof ViewGroup)
        {
        	final ViewGroup vg = (ViewGroup) currView;
        	for (int i = 0; i < vg.getChildCount(); ++i)
            {
            	removeBackgroundDrawable(vg.getChildAt(i));
            }
        }
        else if (currView instanceof ImageView && !(currView instanceof ImageButton))
        {
        	ImageView view = ((ImageView) currView);
        	view.removeCallbacks(null);
        	view.setImageDrawable(null);
            view.setBackgroundDrawable(null);
        }
    }

    public void startFadeInAnimation()
    {
        // Input and focus handling stay blocked until the fade-in animation ends.
        isAnimating = true;
        // The animation resource must be a TranslateAnimation, or this cast throws.
        TranslateAnimation trans = (TranslateAnimation) AnimationUtils.loadAnimation(getContext(), jp.telteza.R.anim.scale_down);
        trans.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationStart(Animation animation) {}

            public void onAnimationEnd(Animation animation)
            {
                isAnimating = false;
            }

            public void onAnimationRepeat(Animation animation) {}
        });
        findViewById(R.id.dialog_root_view).setAnimation(trans);
        trans.startNow(); // call this because we called setAnimation
    }

    /**
     * Closes the dialog like onOk, but calls the owner's public onFadeDialog(int, int) with the
     * dialog ID and clickID instead of the stored callbacks. That method is looked up only when
     * the animation ends, and if it is missing the failure is only logged.
     */
    public void fadeOut(final int clickID)
    {
        mDisposed = true;

        Sound.playSound(R.raw.sound_wood_button);

        Animation trans = AnimationUtils.loadAnimation(getContext(), jp.telteza.R.anim.scale_up);
        trans.setAnimationListener(new Animation.AnimationListener()
        {

            public void onAnimationStart(Animation animation)
            {
                findViewById(R.id.dialog_root_view).invalidate();
            }

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationEnd(Animation animation)
            {
            	removeBackgroundDrawable(findViewById(R.id.dialog_root_view));

                try
                {
                    Method m = getOwnerActivity().getClass().getMethod("onFadeDialog", int.class, int.class);
                    m.invoke(getOwnerActivity(), mDialogID, clickID);
                }
                catch (Exception e)
                {
                    Log.e("GnG", "Cannot invoke onFadeDialog(II) on activity " + getOwnerActivity(), e);
                }
            }
        });
        findViewById(R.id.dialog_root_view).startAnimation(trans);
    }

}
