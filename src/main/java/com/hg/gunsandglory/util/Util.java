package com.hg.gunsandglory.util;

import java.util.Random;

public class Util {

	private static final Random random = new Random();

	/**
	 * Returns a random number from 0 to range - 1.
	 */
	public static int random(int range) {
		// range must be positive, or Random.nextInt throws IllegalArgumentException.
		return random.nextInt(range);
	}
}
