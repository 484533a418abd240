package com.hg.gunsandglory.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Randomizer for game events.
 * It supports saving current state into save games.
 */
public class Randomizer {
    /**
     * The Random is reseeded after every draw, so the single long seed captures the whole
     * generator state for save games.
     */
    private Random random;
    private long seed;
    private boolean firstRandom;
    private int returnInt;

    /**
     * Constructor
     */
    public Randomizer() {
        random = new Random();
        reset();
    }

    /**
     * Set seed based on current time
     */
    public void reset() {
        seed = System.currentTimeMillis();
        random.setSeed(seed);
        this.firstRandom = true;
    }

    /**
     * @return next integer. Range is between 0 (inclusive) and the specified value (exclusive)
     */
    public int nextInt(int max) {
        returnInt = random.nextInt(max);
        // The next seed is drawn and set after each value, so saving the seed and reloading it
        // reproduces the same later sequence.
        seed = random.nextLong();
        random.setSeed(seed);
        firstRandom = false;
        return returnInt;
    }

    /**
     * @return <code>true</code> if no number has been drawn since the last reset or load
     */
    public boolean isFirstRandom() {
        return this.firstRandom;
    }

    /**
     * Reload randomizer object from given data stream
     * @param dis input stream
     * @throws IOException
     */
    public void loadSaveGameData(DataInputStream dis) throws IOException {
        // The read order must match writeSaveGameData: the long first, then the boolean.
        seed = dis.readLong();
        random.setSeed(seed);
        this.firstRandom = dis.readBoolean();
    }

    /**
     * Function called when saving the game.
     *
     * @param dos output stream
     * @throws IOException
     */
    public void writeSaveGameData(DataOutputStream dos) throws IOException {
        dos.writeLong(seed);
        dos.writeBoolean(firstRandom);
    }
}
