package com.hg.gunsandglory.datastorage;

/**
 * The tile codes a level pack draws, worked out from a BasicMap's ground and its neighbours:
 * 0 desert, 17..19 desert variations; 1..15 canyon wall, the code a mask of the sides (1 north,
 * 2 east, 4 south, 8 west) that fall into the canyon, 21..23/25..27/29..31/33..35 variations of the
 * straight walls facing north/east/south/west; 48 canyon floor, 57..63 floor in the shadow of the
 * walls (56 + 1 wall north, 2 wall west, 4 wall north-west), 65..67 floor variations; 96 water,
 * 97..111 water at the shore (96 + mask of the land sides), 113../117../121../125.. variations of the
 * straight shores north/east/south/west; 160..163 ice floes; -1 outside the map.
 * Streets: streetPath[s][i] = {x, y}, the tiles of street s from where the bandits enter (a map edge)
 * to where they leave (a map edge); getStreet(x, y) = mask of the sides (1 north, 2 east, 4 south,
 * 8 west) the street runs to from that tile, the map edge included at entry and exit; 0 = no street.
 */
public class BackgroundMap {
	/** frame in the four-column canyon wall sheet for wall codes 1..15 */
	public static int[] canyonImageRemap = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
	/** frame in the four-column shore sheet for shore codes 97..111 (index code - 96) */
	public static int[] waterImageRemap = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };

	/**
	 * Index d is 0 north, 1 east, 2 south, 3 west, so bit 1 << d matches the side masks 1, 2, 4,
	 * 8.
	 */
	private static final int[] DX = { 0, 1, 0, -1 };
	private static final int[] DY = { -1, 0, 1, 0 };

	public int width;
	public int height;
	public int[][][] streetPath;
	private int[][] background;
	private int[][] street;

	public BackgroundMap(BasicMap map) {
		width = map.width;
		height = map.height;
		// Shares the BasicMap's street arrays; they are not copied.
		streetPath = map.streets;
		background = new int[width][height];
		street = new int[width][height];
		int[][] g = map.groundData;
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// A fixed variation 0..11 per tile, so the same map always looks the same. For
				// example, tile (1,1) gives (7 + 11) % 12 = 6.
				int v = (x * 7 + y * 11) % 12;
				int mask = 0;
				for (int d = 0; d < 4; d++) {
					// Outside the map counts as the tile's own ground, so the map edge adds no
					// wall or shore.
					int n = ground(g, x + DX[d], y + DY[d], g[x][y]);
					// A desert side counts when its neighbour is not desert (the drop into the
					// canyon). For other ground a side counts when the neighbour is land (desert
					// or floor). Ice is not land, so it makes no shore.
					if (g[x][y] == BasicMap.GROUND_DESERT ? n != BasicMap.GROUND_DESERT
							: n == BasicMap.GROUND_DESERT || n == BasicMap.GROUND_FLOOR) {
						mask |= 1 << d;
					}
				}
				int code;
				switch (g[x][y]) {
				case BasicMap.GROUND_DESERT:
					// With v 0..2, one plain desert tile in four takes 17..19.
					code = mask == 0 ? (v < 3 ? 17 + v : 0) : variation(mask, v, 21);
					break;
				case BasicMap.GROUND_FLOOR:
					// Outside counts as floor here, so the map edge casts no shadow. Example:
					// desert to the north and west gives 56 + 3 = 59.
					int shadow = (ground(g, x, y - 1, BasicMap.GROUND_FLOOR) == BasicMap.GROUND_DESERT ? 1 : 0)
							| (ground(g, x - 1, y, BasicMap.GROUND_FLOOR) == BasicMap.GROUND_DESERT ? 2 : 0)
							| (ground(g, x - 1, y - 1, BasicMap.GROUND_FLOOR) == BasicMap.GROUND_DESERT ? 4 : 0);
					code = shadow != 0 ? 56 + shadow : (v < 3 ? 65 + v : 48);
					break;
				case BasicMap.GROUND_WATER:
					// The variation base 17 plus 96 puts straight shores at 113 + 4 * side +
					// (0..2).
					code = mask == 0 ? 96 : 96 + variation(mask, v, 17);
					break;
				default:
					// Ice uses v % 4, giving 160..163.
					code = 160 + v % 4;
				}
				background[x][y] = code;
			}
		}
		// Masks are OR'd, so tiles shared by several streets join all their directions.
		for (int[][] path : streetPath) {
			for (int i = 0; i < path.length; i++) {
				int x = path[i][0], y = path[i][1];
				if (i > 0) {
					// Consecutive path tiles are taken to be neighbours. Only the sign of the step
					// picks the side.
					street[x][y] |= side(path[i - 1][0] - x, path[i - 1][1] - y);
				}
				if (i < path.length - 1) {
					street[x][y] |= side(path[i + 1][0] - x, path[i + 1][1] - y);
				}
				if (i == 0 || i == path.length - 1) {
					// Entry and exit also open toward the map edge they lie on. On a corner, north
					// wins over east, south and west. A tile off the edge adds 0.
					street[x][y] |= y == 0 ? 1 : x == width - 1 ? 2 : y == height - 1 ? 4 : x == 0 ? 8 : 0;
				}
			}
		}
	}

	/** a straight side (mask 1, 2, 4, 8) now and then takes one of the three variations from base */
	private static int variation(int mask, int v, int base) {
		int d = Integer.numberOfTrailingZeros(mask);
		// v % 4 == 0 holds for v = 0, 4, 8, so one straight side in four varies. For example, mask
		// 2 (east) with v 4 and base 21 gives 21 + 4 + 1 = 26.
		return mask == 1 << d && v % 4 == 0 ? base + 4 * d + v / 4 : mask;
	}

	private int ground(int[][] g, int x, int y, int outside) {
		return x < 0 || y < 0 || x >= width || y >= height ? outside : g[x][y];
	}

	private static int side(int dx, int dy) {
		return dy < 0 ? 1 : dx > 0 ? 2 : dy > 0 ? 4 : 8;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getBackground(int x, int y) {
		// -1 marks outside the map; every code inside is 0 or more.
		return x < 0 || y < 0 || x >= width || y >= height ? -1 : background[x][y];
	}

	public int getStreet(int x, int y) {
		return x < 0 || y < 0 || x >= width || y >= height ? 0 : street[x][y];
	}

	/** true on the canyon floor (streets included), where bandits walk and blasts show */
	public boolean isCanyon(int x, int y) {
		int code = getBackground(x, y);
		// 48..95 takes in plain floor 48, the shadows 57..63 and the variations 65..67.
		return code >= 48 && code < 96;
	}
}
