/*
 * Shows the first splash screen and, from DisplayMetrics, works out the app-wide scale values:
 * screen density, tile size, the TV flag and customScale. A worker thread started in onCreate
 * sleeps 2 seconds, then waits in 100 ms steps while the activity is paused, and finally switches
 * to the second splash on the UI thread. isSuspend is set in onPause and cleared on regaining
 * window focus, and every key press is swallowed, so the splash cannot be skipped.
 */
package com.hg.gunsandglory;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import com.hg.gunsandglory.game.GunsAndGloryThread;

import jp.ixrono.gunsandglory.gp.R;

public class SplashScreenActivity extends BaseActivity implements Runnable {
	private static final int MIN_WIDTH_FOR_SCALE = 480;
    private boolean             isSuspend = false;
    private Thread              thread;


    @Override
    protected void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSuspend = false;
        setContentView(R.layout.screen_splash);
        //  get screen dimens
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);

         if (metrics.densityDpi == DisplayMetrics.DENSITY_TV)
	    {
	    	// The int quotient 240/160 is 1, so density becomes 1.5 and realTilesize is 48.
	    	float density = DisplayMetrics.DENSITY_HIGH / DisplayMetrics.DENSITY_DEFAULT *1.5f;
	    	GunsAndGloryApp.screenDensity = density;	    
	    	GunsAndGloryThread.realTilesize = (int) (32*density);
	    	GunsAndGloryApp.isTV=true;
	    	GunsAndGloryApp.customScale=1.5f;
	    }else {
	    	
	    	GunsAndGloryApp.screenDensity = metrics.density;
		    
	    	if (GunsAndGloryApp.isTV)
		    {
		    	GunsAndGloryApp.customScale=1.5f;
		    }
	    	
	    	// High-density screens whose longer side is at least 1920 pixels get customScale 2.
	    	if (metrics.densityDpi==DisplayMetrics.DENSITY_HIGH && Math.max(metrics.widthPixels, metrics.heightPixels)>=1920)
		    {
		    	GunsAndGloryApp.customScale=2f;
		    }	    
	    	
		    // Tiles are 32 density-independent pixels; for example, density 2 gives 64.
		    GunsAndGloryThread.realTilesize = (int) (32*GunsAndGloryApp.screenDensity );
	    }
	    GunsAndGloryApp.getApplication().setScreenDimens(metrics.widthPixels, metrics.heightPixels);
	    
	    // Runs after both branches and can override them: a density-1 screen wider than 480
	    // pixels, such as 800 wide, gets customScale 1.5.
	    if (GunsAndGloryApp.screenDensity==1 && metrics.widthPixels>MIN_WIDTH_FOR_SCALE)
	    {
	    	GunsAndGloryApp.customScale=1.5f;
	    }
        
        // Started after the scale values are set, so the next screen sees them.
        thread = new Thread(this);
        thread.start();



        LayoutAnimationController animContr = AnimationUtils.loadLayoutAnimation(getApplicationContext(),R.anim.splash_screen_fade_in);
        ((ViewGroup) findViewById(R.id.splashscreen)).setLayoutAnimation(animContr);
        animContr.getAnimation().startNow();

    }

    @Override
    protected void onPause () {
        super.onPause();
        isSuspend = true;
    }

    @Override
    protected void onResume () {
        super.onResume();

        GunsAndGloryApp.getApplication().getScreenWidth(this);
        GunsAndGloryApp.getApplication().getScreenHeight(this);
    }

    @Override
    public void onWindowFocusChanged (final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            isSuspend = false;
        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown (final int keyCode, final KeyEvent event) {
        return true;
    }

    public void run () {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            // do nothing
        }
        // Holds back the switch while the activity is paused, so the next screen does not open in
        // the background.
        while (isSuspend)
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                //do nothing
            }

        // switchActivity is posted to the UI thread because run() executes on the worker thread.
        runOnUiThread(new Runnable() {
            public void run () {
                    GameActivity.switchActivity(WkbSplashScreenActivity.class);

            }
        });
    }
}
