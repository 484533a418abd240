/*
 * Hosts the game's drawing surface, links Android view lifecycle events to the shared game thread
 * held in the static mThread, and updates the HUD widgets found through GameActivity's root view.
 * The surface callbacks drive the thread: surfaceCreated clamps the camera, initializes the thread
 * and wakes it, surfaceChanged passes on the new size, and surfaceDestroyed stops it. Window focus
 * changes pause or resume both the thread and the music, and decide whether units keep moving. The
 * static instance and mThread fields let other classes reach the current view and thread without
 * holding a reference.
 */
package com.hg.gunsandglory.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.hg.gunsandglory.GameActivity;
import com.hg.gunsandglory.GameScreenActivity;
import com.hg.gunsandglory.gamelogic.WaveManager;
import com.hg.gunsandglory.graphics.BitmapManager;
import com.hg.gunsandglory.units.GameObjectUnit;
import com.hg.gunsandglory.widget.ImageTextView;

import jp.ixrono.gunsandglory.gp.R;

/**
 * Class that holds a surface that is used to display (render) the game and
 * manage update/repaint calls and threading.
 */
public class Playfield extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Shared game thread used by the callbacks below; surfaceCreated and surfaceChanged use it
     * without a null check, while the other callbacks check it first.
     */
    public static GunsAndGloryThread mThread;
    /**
     * Set in the constructor to the most recently constructed Playfield, so static code can reach
     * the view.
     */
    public static Playfield instance;

    public Playfield(Context context, AttributeSet attrs) {
        super(context, attrs);

        // register our interest in hearing about changes to our surface
        instance = this;
        SurfaceHolder holder = getHolder();
        // Registering this view as the callback is what makes surfaceCreated, surfaceChanged and
        // surfaceDestroyed run.
        holder.addCallback(this);

        // create thread only; it's started in surfaceCreated()
        new GunsAndGloryThread(holder, context, this);

        // make sure that we are focused on keyboard input actions
        requestFocus();
    }

    /**
     * Set wave count down text
     * 
     * @param countDown Count down seconds
     */
    public void setWaveCountDown(int countDown) {
        // Any exception while looking up or animating the countdown view is caught and ignored, so
        // a failure leaves the countdown as it was.
        try {
            // Zero means the countdown is over, so the text rotates out and is hidden when that
            // animation ends; otherwise it rotates in only on the first call of a new wave,
            // because mBrandNewWave is cleared below.
            if (countDown == 0) {
                Animation rotateOut = AnimationUtils.loadAnimation(getContext(), R.anim.signal_rotate_out_right);
                rotateOut.setInterpolator(new AccelerateDecelerateInterpolator());
                // Animation.initialize resolves relative sizes against these values; here both the
                // object size and the parent size are the countdown text's dimensions from
                // resources.
                rotateOut.initialize((int) getResources().getDimension(R.dimen.gs_wave_countdown_text_width), (int) getResources()
                    .getDimension(R.dimen.gs_wave_countdown_text_height), (int) getResources().getDimension(R.dimen.gs_wave_countdown_text_width),
                    (int) getResources().getDimension(R.dimen.gs_wave_countdown_text_height));
                GameActivity.getRootView().findViewById(R.id.gs_wave_countdown_text).setAnimation(rotateOut);
                rotateOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Hiding waits for the rotate-out to finish, so the text stays
                                // visible while it animates.
                                GameActivity.getRootView().findViewById(R.id.gs_wave_countdown_text).setVisibility(View.GONE);
                            }
                        });
                rotateOut.startNow();
            } else if (WaveManager.mBrandNewWave) {
                Animation rotateIn = AnimationUtils.loadAnimation(getContext(), R.anim.signal_rotate_in_right);
                rotateIn.setInterpolator(new AccelerateDecelerateInterpolator());
                rotateIn.initialize((int) getResources().getDimension(R.dimen.gs_wave_countdown_text_width), (int) getResources()
                    .getDimension(R.dimen.gs_wave_countdown_text_height), (int) getResources().getDimension(R.dimen.gs_wave_countdown_text_width),
                    (int) getResources().getDimension(R.dimen.gs_wave_countdown_text_height));
                GameActivity.getRootView().findViewById(R.id.gs_wave_countdown_text).setAnimation(rotateIn);
                rotateIn.startNow();
                // The view is shown right after the rotate-in starts, so it first appears already
                // moving.
                GameActivity.getRootView().findViewById(R.id.gs_wave_countdown_text).setVisibility(View.VISIBLE);
            }

            ((ImageTextView) GameActivity.getRootView().findViewById(R.id.gs_wave_countdown_text)).setNumber(GameScreenActivity
                .formatStringForImageTextView(countDown, true));
            // Cleared after every call, so later nonzero counts in the same wave only change the
            // number and do not replay the rotate-in.
            WaveManager.mBrandNewWave = false;
        } catch (Exception e) {
        }
    }

    /**
     * Set Lives Hud
     * 
     * @param currentPlayerLives for display
     */
    public void setLivesHud(int currentPlayerLives) {
        // The lives number goes to the thread's mSheriffStar widget rather than to a view looked
        // up in the root view.
        GunsAndGloryThread.mSheriffStar.setNumber(GameScreenActivity.formatStringForImageTextView(currentPlayerLives, true));
    }

    /**
     * Set current value of coins hud
     * 
     * @param coins to set
     */
    public static void setCashHud(int coins) {
        // Caps the displayed amount at four digits, e.g. 12000 coins show as 9999; only the local
        // copy is changed.
        coins = Math.min(coins, 9999);
        ((ImageTextView) GameActivity.getRootView().findViewById(R.id.gs_dollars_text)).setNumber(GameScreenActivity.formatStringForImageTextView(coins, false),
            1);
    }

    /**
     * Set current/active wave hud
     *
     * @param currentWave current wave for display
     */
    public static void setCurrentWaveHud(int currentWave) {
        ((ImageTextView) GameActivity.getRootView().findViewById(R.id.gs_current_wave_text)).setNumber(GameScreenActivity.formatStringForImageTextView(
            currentWave, true));
    }

    /**
     * Stop thread
     */
    public void finalizePlayfield() {
        // Only the running flag is cleared; the thread object stays in mThread.
        if (mThread != null)
            mThread.setRunning(false);
    }

    /* Callback invoked when the surface is created. */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // keep the camera within its allowed range
        if ((float) GunsAndGloryThread.cameraX / GunsAndGloryThread.TILE * GunsAndGloryThread.realTilesize < GunsAndGloryThread.camMinX)
            GunsAndGloryThread.cameraXgoal = GunsAndGloryThread.cameraX = (int) ((float) (GunsAndGloryThread.camMinX * GunsAndGloryThread.TILE) / GunsAndGloryThread.realTilesize);
        // Each check converts the camera offset to screen pixels (offset / TILE * realTilesize)
        // and, if it is past the limit, sets both the camera and its goal to the limit in camera
        // units, e.g. TILE 64, realTilesize 32, camMinX 10 gives cameraX 20.
        if ((float) GunsAndGloryThread.cameraY / GunsAndGloryThread.TILE * GunsAndGloryThread.realTilesize < GunsAndGloryThread.camMinY)
            GunsAndGloryThread.cameraYgoal = GunsAndGloryThread.cameraY = (int) ((float) (GunsAndGloryThread.camMinY * GunsAndGloryThread.TILE) / GunsAndGloryThread.realTilesize);
        // Maximum checks run after minimum checks, so if a minimum exceeds its maximum the camera
        // ends up at the maximum.
        if ((float) GunsAndGloryThread.cameraX / GunsAndGloryThread.TILE * GunsAndGloryThread.realTilesize > GunsAndGloryThread.camMaxX)
            GunsAndGloryThread.cameraXgoal = GunsAndGloryThread.cameraX = (int) ((float) (GunsAndGloryThread.camMaxX * GunsAndGloryThread.TILE) / GunsAndGloryThread.realTilesize);
        if ((float) GunsAndGloryThread.cameraY / GunsAndGloryThread.TILE * GunsAndGloryThread.realTilesize > GunsAndGloryThread.camMaxY)
            GunsAndGloryThread.cameraYgoal = GunsAndGloryThread.cameraY = (int) ((float) (GunsAndGloryThread.camMaxY * GunsAndGloryThread.TILE) / GunsAndGloryThread.realTilesize);

        // initialize runs before setRunning(true) so the thread's state is ready before its loop
        // may run; notify needs the monitor of mThread, hence the synchronized block, and wakes
        // the thread if it is waiting on itself.
        mThread.initialize();
        mThread.setRunning(true);

        synchronized (mThread) {
            mThread.notify();
        }
    }

    /**
     * Callback invoked when the surface size or format has changed.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Passes the surface size in pixels to the thread; Android calls this after surfaceCreated
        // and again on every size or format change.
        mThread.setSurfaceSize(width, height);
    }

    /**
     * Callback invoked when the surface is being destroyed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // tell the thread to stop so it no longer touches the surface
        if (mThread != null) {
            // With a thread only the running flag is cleared; minimap and in-game bitmaps are
            // recycled only in the branch without a thread.
            mThread.setRunning(false);
        } else {
            // no thread: recycle the in-game resources
            GunsAndGloryThread.mMinimap.recycleBitmap();
            BitmapManager.sharedInstance().recycleInGameImages();
            GunsAndGloryThread.mMinimap = null;
            finalizePlayfield();
        }
        // A garbage collection is requested whichever branch ran.
        System.gc();
    }

    /**
     * Handling focus to game
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // resume the game thread
        if (hasWindowFocus) {
            // Regaining focus means any unit dialog has closed, so the flag is reset before the
            // thread resumes.
            GameScreenActivity.mShowingUnitDialog = false;
            if (mThread != null) {
                mThread.setRunning(true);
                // Wakes the thread if it is waiting on its own monitor after the running flag was
                // cleared on focus loss.
                synchronized (mThread) {
                    mThread.notify();
                }
                mThread.setPaused(false);
            }
            Sound.resumeMusic();
            // Requests a redraw, which is allowed from any thread.
            postInvalidate();
        }
        // or just pause the thread
        else {
            // keep the thread running while the unit dialog is shown
            if (!GameScreenActivity.mShowingUnitDialog) {
                // While the unit dialog is shown the thread keeps running; only the touch state
                // and the paused flag change.
                if (mThread != null)
                    mThread.setRunning(false);
            }
            if (mThread != null)
                mThread.cancelTouch();
            if (mThread != null)
                mThread.setPaused(true);

            // Units stop by default; this is cleared only when the selected unit is firing or
            // reloading, normal or special.
            boolean mStopIt = true;

            // units keep moving if the selected unit is in one of these activity states
            if ((mThread != null) && (mThread.selUnit != null)
                && ((mThread.selUnit.activityStatus == GameObjectUnit.STATUS_FIRING) || (mThread.selUnit.activityStatus == GameObjectUnit.STATUS_SPECIAL_FIRING)
                    || (mThread.selUnit.activityStatus == GameObjectUnit.STATUS_RELOADING) || (mThread.selUnit.activityStatus == GameObjectUnit.STATUS_SPECIAL_RELOADING)))
                mStopIt = false;

            // mStopUnits is assigned on every focus loss, so a value from an earlier pause never
            // carries over.
            if (mStopIt)
                GunsAndGloryThread.mStopUnits = true;
            else
                GunsAndGloryThread.mStopUnits = false;
        }
        // The superclass handler runs last, after the game state has been updated.
        super.onWindowFocusChanged(hasWindowFocus);
    }

    private void setProcessTouchpadAsPointer(boolean doProcess) {
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        setProcessTouchpadAsPointer(true);
    }

    @Override
    public void onDetachedFromWindow() {
        setProcessTouchpadAsPointer(false);

        super.onDetachedFromWindow();
    }

}
