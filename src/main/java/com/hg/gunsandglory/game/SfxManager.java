/*
 * Plays position-dependent sound effects and limits how often each kind repeats. requestSfx
 * converts a world position to screen pixels and drops effects that are off screen. It then picks
 * one of two clips at random for ids below SFX_NO_VARIATION, or plays a single clip for ids from
 * SFX_NO_VARIATION up. A cooldown in lastPlayedCounter is set when a sound plays and counted down
 * by updateSfx with GunsAndGloryThread.dt, so updateSfx has to be called regularly or an effect
 * never plays again. playTypicalSound maps unit ids to voice or engine sounds without any
 * cooldown.
 */
package com.hg.gunsandglory.game;

import com.hg.gunsandglory.util.Util;

import jp.ixrono.gunsandglory.gp.R;

/**
 * Class that stores sound effect variables and functions for easy managing.
 */
public class SfxManager {

    /**
     * constants for identification of SFX sound. first half is stored as variations.
     */
    public static final int SFX_NO_VARIATION = 10;
    /**
     * Ids 0 to 8 have two clips and index nextSoundInVar; ids from 10 up index nextSoundInNoVar
     * after SFX_NO_VARIATION is subtracted.
     */
    public static final int SFX_SHOT = 0;
    public static final int SFX_CANNON = 1;
    public static final int SFX_ARROW = 2;
    public static final int SFX_GATLING = 3;
    public static final int SFX_SHOTGUN = 4;
    public static final int SFX_RIFLE = 5;
    public static final int SFX_ROCKET_LAUNCH = 6;
    public static final int SFX_ROCKET_EXPLOSION = 7;
    public static final int SFX_POISON_SPLASH = 8;
    public static final int SFX_EXPLOSION = 10;
    public static final int SFX_MAN_DOWN = 11;
    public static final int SFX_WAGON_DESTROYED = 12;
    public static final int SFX_HEALING = 13;

    public static final int NUMBER_OF_VARIATIONS = 2;

    /**
     * Cooldown for each two-clip effect, indexed by id, in the same time units as
     * GunsAndGloryThread.dt; the SFX_GATLING entry is longer than the rest.
     */
    public int[] nextSoundInVar = {
        200, 200, 200, 500, 200, 200, 200, 200, 200,
    };
    /**
     * Cooldown for each single-clip effect, indexed by id minus SFX_NO_VARIATION, e.g. SFX_HEALING
     * (13) uses entry 3.
     */
    public int[] nextSoundInNoVar = {
        300, 300, 300, 300, 300, 300, 300,
    };
    /**
     * Remaining cooldown per effect id, with 20 entries covering both id ranges; expired values
     * keep going negative and are only compared with zero.
     */
    public int[] lastPlayedCounter = new int[SFX_EXPLOSION * NUMBER_OF_VARIATIONS];
    /**
     * Clip chosen the last time each two-clip effect played.
     */
    public int[] lastPlayedVariation = new int[SFX_EXPLOSION];

    public void requestSfx(int nr, int posx, int posy) {
        // World to screen conversion, e.g. cameraX 0, posx 128, realTilesize 48 and TILE 64 give
        // 96; integer division truncates.
        posx = (GunsAndGloryThread.cameraX + posx) * GunsAndGloryThread.realTilesize / GunsAndGloryThread.TILE;
        posy = (GunsAndGloryThread.cameraY + posy) * GunsAndGloryThread.realTilesize / GunsAndGloryThread.TILE;
        // A one-pixel box at the converted point is tested, so only sources visible on screen are
        // heard.
        if (Playfield.mThread.isObjectOnScreen(posx, posy, posx + 1, posy + 1)) {
            if (nr < SFX_NO_VARIATION) {
                // Cooldowns are checked in pairs (0-1, 2-3, 4-5, 6-7, 8-9), so a recent arrow (2)
                // also blocks a gatling sound (3) until both counters reach zero.
                if ((lastPlayedCounter[nr / 2 * 2] <= 0) && (lastPlayedCounter[nr / 2 * 2 + 1] <= 0)) {
                    // The two checks below act on the values 0 and 1.
                    lastPlayedVariation[nr] = Util.random(NUMBER_OF_VARIATIONS);
                    // Only the requested id's counter is reset, to its entry in nextSoundInVar.
                    lastPlayedCounter[nr] = nextSoundInVar[nr];
                    switch (nr) {
                        case SFX_SHOT:
                            if (lastPlayedVariation[nr] == 0)
                                Sound.playSound(R.raw.sound_revolver);
                            if (lastPlayedVariation[nr] == 1)
                                Sound.playSound(R.raw.sound_revolver2);
                            break;
                        case SFX_CANNON:
                            if (lastPlayedVariation[nr] == 0)
                                Sound.playSound(R.raw.sound_cannon);
                            if (lastPlayedVariation[nr] == 1)
                                Sound.playSound(R.raw.sound_cannon2);
                            break;
                        case SFX_ARROW:
                            if (lastPlayedVariation[nr] == 0)
                                Sound.playSound(R.raw.sound_fire_arrow);
                            if (lastPlayedVariation[nr] == 1)
                                Sound.playSound(R.raw.sound_fire_arrow2);
                            break;
                        case SFX_GATLING:
                            if (lastPlayedVariation[nr] == 0)
                                Sound.playSound(R.raw.sound_gattling_gun);
                            if (lastPlayedVariation[nr] == 1)
                                Sound.playSound(R.raw.sound_gattling_gun2);
                            break;
                        case SFX_SHOTGUN:
                            if (lastPlayedVariation[nr] == 0)
                                Sound.playSound(R.raw.sound_shotgun);
                            if (lastPlayedVariation[nr] == 1)
                                Sound.playSound(R.raw.sound_shotgun); /* <- same sound for both variations */
                            break;
                        case SFX_RIFLE:
                            if (lastPlayedVariation[nr] == 0)
                                Sound.playSound(R.raw.sound_rifle);
                            if (lastPlayedVariation[nr] == 1)
                                Sound.playSound(R.raw.sound_rifle); /* <- same sound for both variations */
                            break;
                        case SFX_ROCKET_LAUNCH:
                            if (lastPlayedVariation[nr] == 0)
                                Sound.playSound(R.raw.sound_rocket_launch_1);
                            if (lastPlayedVariation[nr] == 1)
                                Sound.playSound(R.raw.sound_rocket_launch_2);
                            break;
                        case SFX_ROCKET_EXPLOSION:
                            if (lastPlayedVariation[nr] == 0)
    			    Sound.playSound(R.raw.sound_rocket_explosion_1);
                            if (lastPlayedVariation[nr] == 1)
    			    Sound.playSound(R.raw.sound_rocket_explosion_2);
                            break;
                        case SFX_POISON_SPLASH:
                            if (lastPlayedVariation[nr] == 0)
                                Sound.playSound(R.raw.sound_poison_splash_1);
                            if (lastPlayedVariation[nr] == 1)
                                Sound.playSound(R.raw.sound_poison_splash_2);
                            break;
                    }
                }
            } else {
                // Single-clip ids each have their own counter with no pairing.
                if (lastPlayedCounter[nr] <= 0) {
                    // e.g. SFX_EXPLOSION (10) reads nextSoundInNoVar[0], which is 300.
                    lastPlayedCounter[nr] = nextSoundInNoVar[nr - SFX_NO_VARIATION];
                    switch (nr) {
                        case SFX_EXPLOSION:
                            Sound.playSound(R.raw.sound_dynamite);
                            break;
                        case SFX_WAGON_DESTROYED:
                            Sound.playSound(R.raw.sound_wagon_explode);
                            break;
                        case SFX_HEALING:
                            Sound.playSound(R.raw.sound_healing_1);
                            break;
                    }
                }
            }
        }
    }

    public void updateSfx() {
        // Subtracts the elapsed time from every counter, including those already at or below zero.
        for (int e = 0; e < lastPlayedCounter.length; e++) {
            lastPlayedCounter[e] -= GunsAndGloryThread.dt;
        }
    }

    /**
     * Play unit specific typical sound effect (e.g. unit yelling or steam hissing)
     *
     * @param unitid the unit ID
     */
    public void playTypicalSound(int unitid) {
        // No on-screen check or cooldown here; ids with no match play nothing.
        if (unitid == 1)
            Sound.playSound(R.raw.sound_desperado_yihaa);
        else if (unitid == 2)
            Sound.playSound(R.raw.sound_mexican_arriba);
        else if (unitid == 3)
            Sound.playSound(R.raw.sound_deserter_yes_sir);
        else if (unitid == 4)
            Sound.playSound(R.raw.sound_indian_hugh);
        else if (unitid == 5)
            Sound.playSound(R.raw.sound_sniper_laughing);
        else if (unitid == 6)
            Sound.playSound(R.raw.sound_grandpa_coughing);
        else if ((unitid == 10) || (unitid == 11) || (unitid == 12) || (unitid == 20)
                || (unitid == 21) || (unitid == 22)) {
            Sound.playSound(R.raw.sound_train);
        } else if ((unitid == 30) || (unitid == 31) || (unitid == 32) || (unitid == 33)) {
            Sound.playSound(R.raw.sound_steamer);
        } else if (unitid == 35) {
            // Ids 35 and 36 pick one of two clips with equal chance.
            if (Math.random() < 0.5) {
                Sound.playSound(R.raw.sound_pyromaniac_1);
            } else {
                Sound.playSound(R.raw.sound_pyromaniac_2);
            }
        } else if (unitid == 36) {
            if (Math.random() < 0.5) {
                Sound.playSound(R.raw.sound_snakeoilsalesman_1);
            } else {
                Sound.playSound(R.raw.sound_snakeoilsalesman_2);
            }
        }
    }

}
