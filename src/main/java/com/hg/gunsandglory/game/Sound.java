/*
 * Plays background music and short effects through Android MediaPlayer, with one player per clip.
 * A single music player is kept in currentLoop and restarted by the completion listener, so it
 * repeats. Effect players are added to activePlayers and released when they finish. The isStop
 * flag, set by pauseAllSounds and cleared by resumeMusic, blocks new effects and keeps new music
 * from starting. Every play path first checks the current profile's sound setting.
 */
package com.hg.gunsandglory.game;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import com.hg.gunsandglory.GameActivity;
import com.hg.gunsandglory.GunsAndGloryApp;
import com.hg.gunsandglory.datastorage.UserProfile;

import java.util.ArrayList;

/**
 * Utility class to handle playing of sound and music.
 */
public class Sound {

	/**
	 * The one music player; null while no music is loaded.
	 */
	private static MediaPlayer currentLoop;
	public static ArrayList<MediaPlayer> activePlayers = new ArrayList<MediaPlayer>();
	/**
	 * Resource id of the loaded music; stopMusic sets it to -1, so the next setBackgroundLoop
	 * starts music whatever id it is given.
	 */
	private static int currentLoopId;

	public static final int MAX_ACTIVE_SFX_PLAYERS = 3;
	public static final int MUSIC_LOOP_ID_NOTHING = 0;

	/**
	 * True between pauseAllSounds and resumeMusic.
	 */
	private static boolean isStop = false;
	public static int currentBackgroundLoop = 0;
	public static int mNowPlaying = 0;


	/**
	 * Initializes the sound for use
	 */
	public static void init() {
    }

    public static void setBackgroundLoop(int nextBackgroundLoop) {
        // Only positive ids are remembered; 0 (MUSIC_LOOP_ID_NOTHING) stops the music and leaves
        // currentBackgroundLoop unchanged.
        if (nextBackgroundLoop > 0)
            currentBackgroundLoop = nextBackgroundLoop;
        // Passing the id that is already loaded does nothing, so repeated calls don't restart the
        // track.
        if (currentLoopId != nextBackgroundLoop) {
            stopMusic();
            if (nextBackgroundLoop > 0)
                Sound.playMusic(nextBackgroundLoop);
        }
    }

    public static void playMusic(int musicid) {
        try {
            if (currentLoop != null) {
                stopMusic();
            }
            if (UserProfile.getCurrentProfile().isSoundEnabled()) {
                currentLoop = MediaPlayer.create(GameActivity.getInstance(), musicid);
                currentLoop.setOnCompletionListener(new MediaPlayerCompletionLister());
                // While sounds are paused the player is created but not started; resumeMusic
                // starts it later.
                if (!isStop) currentLoop.start();
                activePlayers.add(currentLoop);
                currentLoopId = musicid;
            }
        } catch (Exception e) {
            Log.e("GnG", "Error playing music: " + musicid, e);
        }
    }

    public static void resumeMusic() {
        // Music resumes only if a loop and a positive id are loaded; isStop is cleared either way.
        if (UserProfile.getCurrentProfile().isSoundEnabled() == true && currentLoopId > 0 && currentLoop != null) {
            try {
                currentLoop.start();
            } catch (Exception e) {
                Log.e("GnG", "Error resuming music", e);
            }
        }
        isStop = false;
    }


    private static void stopMusic() {
        try {
            // Reset first, so the id no longer matches even if stop or release throws.
            currentLoopId = -1;
            // A loop that is paused or not started is released too.
            if (currentLoop != null) {
                currentLoop.stop();
                currentLoop.release();
                activePlayers.remove(currentLoop);
                currentLoop = null;
            }
        } catch (Exception e) {
            Log.e("GnG", "Error stopping music", e);
        }
    }

    private static void pauseMusic() {
        try {
            if (currentLoop != null && currentLoop.isPlaying()) {
                currentLoop.pause();
            }
        } catch (Exception e) {
        }
    }

    public static void pauseAllSounds() {
        pauseMusic();
        isStop = true;
        Vibrator v = (Vibrator) GunsAndGloryApp.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // Any running vibration is cancelled as well.
        v.cancel();
    }

    /**
     * Plays a sound with the specified id. This is meant for short samples like sound effects.
     *
     * @param inputSoundId
     */
    public static void playSound(int inputSoundId) {
        // Effects requested while paused or with sound off are dropped, not queued.
        if (UserProfile.getCurrentProfile().isSoundEnabled() == true && !isStop) {
            try {
                MediaPlayer player = MediaPlayer.create(GameActivity.getInstance(), inputSoundId);

                player.setOnCompletionListener(new MediaPlayerCompletionLister());
                player.start();
                activePlayers.add(player);
            } catch (Exception e) {
                Log.e("GnG", "Error playing sound music: " + inputSoundId, e);
            }
        }

    }

    public static class MediaPlayerCompletionLister implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The music player is rewound and started again, which makes it loop; effect players
            // are removed from the list and released.
            if (mp == currentLoop) {
                currentLoop.seekTo(0);
                currentLoop.start();
            } else {
                activePlayers.remove(mp);
                mp.release();
            }
        }
    }

}
