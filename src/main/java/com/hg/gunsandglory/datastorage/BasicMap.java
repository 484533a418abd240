package com.hg.gunsandglory.datastorage;

import com.hg.gunsandglory.GunsAndGloryApp;
import com.hg.gunsandglory.levelpacks.LevelPack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * A level's map as read from the asset maps/levelNN&lt;pack suffix&gt;.txt (NN = level within its pack).
 * The file: equal rows of characters, one per tile: '#' desert plateau, '.' canyon floor, '~' water,
 * '*' ice floe; on canyon floor: 'a'..'f' a unit waiting to be hired (codes 96..101), 'A'..'G' a unit
 * the player has at the start (104..110), '$' the gambler (102), '!' the dynamite trap (103, on a
 * street tile). Then one line per street: "x y MOVES", the entry tile (at a map edge) and the steps
 * N, E, S, W to the exit tile (at a map edge).
 */
public class BasicMap {
	public static final int GROUND_DESERT = 0;
	public static final int GROUND_FLOOR = 1;
	public static final int GROUND_WATER = 2;
	public static final int GROUND_ICE = 3;

	private static final String GROUND_CHARS = "#.~*";
	private static final String OBJECT_CHARS = "abcdef$!ABCDEFG";

	public int width;
	public int height;
	/** object layer: the codes above, 0 for nothing */
	public int[][] mapData;
	/** GROUND_* per tile */
	public int[][] groundData;
	/** streets[s][i] = {x, y}, from the entry to the exit */
	public int[][][] streets;

	public BasicMap(int level) {
		// Level 1..60 splits into state and level within it. For example, 23 gives state 2 and
		// local 3, so the file is "maps/level03" plus state 2's suffix.
		int state = (level - 1) / UserProfile.LEVELS_PER_STATE;
		int local = (level - 1) % UserProfile.LEVELS_PER_STATE + 1;
		String name = "maps/level" + (local < 10 ? "0" : "") + local + LevelPack.getFileSuffix(state) + ".txt";
		ArrayList<String> rows = new ArrayList<String>();
		ArrayList<int[][]> paths = new ArrayList<int[][]>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(GunsAndGloryApp.getApplication().getAssets().open(name)));
			String line;
			while ((line = in.readLine()) != null) {
				// A line with a space is a street, so map rows must hold no spaces. Empty lines
				// are skipped.
				if (line.indexOf(' ') >= 0) {
					paths.add(readStreet(line));
				} else if (line.length() > 0) {
					rows.add(line);
				}
			}
			in.close();
		} catch (IOException e) {
			// A missing map ends the game with an InternalError; there is no fallback.
			throw new InternalError("Cannot read map " + name);
		}
		height = rows.size();
		// Width comes from the first row. A shorter later row throws at charAt, and a file with no
		// rows throws at get(0).
		width = rows.get(0).length();
		mapData = new int[width][height];
		groundData = new int[width][height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				char c = rows.get(y).charAt(x);
				int ground = GROUND_CHARS.indexOf(c);
				if (ground < 0) {
					ground = GROUND_FLOOR;
					// Object tiles stand on canyon floor. A character in neither string gives 96 -
					// 1 = 95.
					mapData[x][y] = 96 + OBJECT_CHARS.indexOf(c);
				}
				groundData[x][y] = ground;
			}
		}
		streets = paths.toArray(new int[paths.size()][][]);
	}

	private static int[][] readStreet(String line) {
		// Splits on single spaces, so two spaces in a row give an empty part and the parse fails.
		// "x y" with no moves is a one-tile street.
		String[] parts = line.trim().split(" ");
		int x = Integer.parseInt(parts[0]);
		int y = Integer.parseInt(parts[1]);
		String moves = parts.length > 2 ? parts[2] : "";
		// One tile more than the moves, because the entry tile is included.
		int[][] path = new int[moves.length() + 1][];
		path[0] = new int[] { x, y };
		for (int i = 0; i < moves.length(); i++) {
			// Any other letter repeats the current tile.
			switch (moves.charAt(i)) {
			case 'N': y--; break;
			case 'E': x++; break;
			case 'S': y++; break;
			case 'W': x--; break;
			}
			path[i + 1] = new int[] { x, y };
		}
		return path;
	}
}
