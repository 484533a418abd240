/*
 * Level pack for level ids 31 to 40: the first level id is 31, and a saved game counts only for
 * levels above 30 and at most 40. Static hooks supply the save suffix, the save test, bitmap
 * registration, the selection layout and the first level image. Instance overrides pick the music,
 * draw the background tiles from a BackgroundMap, and choose the success text. The tile decoding
 * follows the same code ranges as the Alaska pack but has no ice floe range, and the bush and
 * rocks are loaded under their own ids.
 */
package com.hg.gunsandglory.levelpacks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.hg.gunsandglory.datastorage.BackgroundMap;
import com.hg.gunsandglory.datastorage.SaveGame;
import com.hg.gunsandglory.datastorage.UserProfile;
import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.game.Sound;
import com.hg.gunsandglory.graphics.BitmapManager;

import jp.ixrono.gunsandglory.gp.R;

public class Dakota extends LevelPack {
	/**
	 * getNextLoop cycles through these three tracks by wave number, so the array length is the
	 * modulus.
	 */
	private static int[] battleLoops = { R.raw.music_loop5,
			R.raw.music_loop1, R.raw.music_loop2, };

	static String getFileSuffixPack() {
		return "_3";
	}

	static boolean hasSaveGamePack(Context caller, int stateCode) {
		boolean hasResumableGame = false;
		int saveGameStatus = UserProfile.getCurrentProfile().getSaveGameStatus(stateCode);
		// Only status 1 loads the save. The level is read after loading, and a level outside
		// 31..40 makes the result false.
		if (saveGameStatus == 1) {
			SaveGame.loadSavegameData(caller, stateCode, true, null);
			if (getLevel(false) > 30 && getLevel(false) <= 40) {
				hasResumableGame = true;
			}
		}
		return hasResumableGame;
	}

	static void loadIngameImagesPack() {

		BitmapManager bm = BitmapManager.sharedInstance();

		// load images
		bm.setBitmapOptions(Bitmap.Config.RGB_565, false);
		// Opaque ground tiles are loaded while the config is RGB_565, which has no alpha channel.
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.gng_frame);
		// drawBackgroundLayer fetches the generic id given second here, such as tiles_canyon,
		// never the oregon_dakota drawable named first.
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.oregon_dakota_tiles_canyon,
				jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_floor);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_floor_var);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.oregon_dakota_tiles_canyon_wall_var,
				jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_wall_var);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.oregon_dakota_tiles_desert,
				jp.ixrono.gunsandglory.gp.R.drawable.tiles_desert);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.oregon_dakota_tiles_desert_var,
				jp.ixrono.gunsandglory.gp.R.drawable.tiles_desert_var);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_shadow);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_shadow_var);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_water);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.oregon_dakota_tiles_waterside,
				jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.oregon_dakota_tiles_waterside_var,
				jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside_var);

		// The path tiles and the bush and rocks are loaded after the switch to ARGB_4444, which
		// keeps an alpha channel.
		bm.setBitmapOptions(Bitmap.Config.ARGB_4444, false);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.oregon_dakota_tiles_path,
				jp.ixrono.gunsandglory.gp.R.drawable.tiles_path);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.oregon_dakota_tiles_path_var,
				jp.ixrono.gunsandglory.gp.R.drawable.tiles_path_var);
		// Unlike the snow pack, these decorations are registered with a single id and no paired
		// variant.
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.e_1x1_bush);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.e_1x1_rocks_a);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.e_1x1_rocks_b);
	}

	static int getLevelSelectionLayoutPack() {
		return jp.ixrono.gunsandglory.gp.R.layout.screen_level_selection_dakota;
	}

	static int getFirstLevelImagePack() {
		return jp.ixrono.gunsandglory.gp.R.drawable.gng_levelmap_31;
	}

	static int getFirstLevelIdPack() {
		return 31;
	}

	@Override
	public void setBackgroundLoop(boolean special) {
		// special is not used; the Dakota track is always set.
		Sound.setBackgroundLoop(R.raw.music_dakota);
	}

	@Override
	public int getNextLoop() {
		// Example: wave 5 gives 5 % 3 = 2, which selects music_loop2; wave 0 selects music_loop5.
		int nextLoop = GunsAndGloryThread.wave % battleLoops.length;
		return battleLoops[nextLoop];
	}

	@Override
	public void drawBackgroundLayer(Canvas c, BackgroundMap bgm, float camX,
			float camY, int xMin, int yMin, int xMax, int yMax) {

		final int realTileSizeInt = GunsAndGloryThread.realTilesize;
		final float realTileSizeFloat = GunsAndGloryThread.realTilesize;

		// Camera world units become pixels by scaling with realTilesize / TILE. The offset is
		// truncated once, so all tiles share it.
		final int camXInt = (int) (realTileSizeFloat * camX / GunsAndGloryThread.TILE);
		final int camYInt = (int) (realTileSizeFloat * camY / GunsAndGloryThread.TILE);

		// draw background
		int frm, frmY, img = 0, i;
		BitmapManager bmpCache = BitmapManager.sharedInstance();

		for (int y = yMin; y < yMax; y++) {
			for (int x = xMin; x < xMax; x++) {
				// Column and row are cleared for each cell because many branches set only frm.
				frm = frmY = 0;
				i = bgm.getBackground(x, y);
				// Cells holding -1 are skipped and not drawn.
				if (i != -1) {
					/* DESERT */
					if (i == 0) {
						img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_desert;
						frm = 0;
					}
					/* CANYON */
					else if (i > 0 && i < 48) {
						// The remap value is an index into a sheet four tiles wide; for example, 7
						// gives column 3, row 0.
						if (i < 16) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon;
							frm = BackgroundMap.canyonImageRemap[i] % 4;
							frmY = BackgroundMap.canyonImageRemap[i] / 4;
						}
						if (i >= 17 && i < 20) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_desert_var;
							frm = i - 17;
						}
						if (i >= 21 && i < 24) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_wall_var;
							frm = i - 21;
						}
						// Codes 25 to 27 continue on the same row at columns 3 to 5, and codes 29
						// to 35 repeat the pattern on row 1.
						if (i >= 25 && i < 28) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_wall_var;
							frm = 3 + i - 25;
						}
						if (i >= 29 && i < 32) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_wall_var;
							frmY = 1;
							frm = i - 29;
						}
						if (i >= 33 && i < 36) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_wall_var;
							frmY = 1;
							frm = 3 + i - 33;
						}
					}
					/* INNER PART */
					else if (i >= 48 && i < 96) {
						// Plain canyon floor covers 48 to 95 unless a shadow or variant range
						// below replaces it.
						img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_floor;
						frm = 0;
						if (i >= 56 && i < 64) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_shadow;
							frm = i - 56;
						}
						// Floor variants use codes 65 to 67 for columns 0 to 2, skipping 64.
						if (i >= 65 && i < 68) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_floor_var;
							frm = i - 65;
						}
						if (i >= 69 && i < 72) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_shadow_var;
							frm = i - 69;
						}
						if (i >= 73 && i < 76) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_shadow_var;
							frm = 3 + i - 73;
						}
					}
					/* WATER */
					else if (i == 96) {
						img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_water;
						frm = 0;
					}
					/* WATER BORDER */
					else if (i >= 97 && i < 128) {
						if (i >= 97 && i < 112) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside;
							// The code minus 96 indexes the water remap, so code 100 reads index
							// 4.
							frm = BackgroundMap.waterImageRemap[i - 96] % 4;
							frmY = BackgroundMap.waterImageRemap[i - 96] / 4;
						}
						if (i >= 113 && i < 116) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside_var;
							frm = i - 113;
						}
						if (i >= 117 && i < 120) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside_var;
							frm = 3 + i - 117;
						}
						if (i >= 121 && i < 124) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside_var;
							frmY = 1;
							frm = i - 121;
						}
						if (i >= 125 && i < 128) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside_var;
							frmY = 1;
							frm = 3 + i - 125;
						}
					}

					// Selects the sheet cell: with a tile size of 32, column 1 and row 0 give (32,
					// 0, 64, 32).
					mBackgroundSrc.set(frm * realTileSizeInt, frmY
							* realTileSizeInt, frm * realTileSizeInt
							+ realTileSizeInt, frmY * realTileSizeInt
							+ realTileSizeInt);
					// Places the tile at its map cell shifted by the camera, reusing the inherited
					// rect for every tile.
					mBackgroundDst.set(x * realTileSizeInt - camXInt, y
							* realTileSizeInt - camYInt, x * realTileSizeInt
							- camXInt + realTileSizeInt, y * realTileSizeInt
							- camYInt + realTileSizeInt);
					c.drawBitmap(bmpCache.getBitmap(img), mBackgroundSrc,
							mBackgroundDst, null);
				}
			}
		}
	}

	@Override
	public int getSuccessTextId(int localLevel) {
		int textId = 0;
		// For local level 10, the shared specialEndPortrait is set before the text id is returned;
		// all other levels use the LevelPack text.
		if (localLevel == 10) {
			GunsAndGloryThread.specialEndPortrait = jp.ixrono.gunsandglory.gp.R.drawable.portrait_pedro;
			textId = jp.ixrono.gunsandglory.gp.R.string.T_END_CAMPAIGN_4;
		} else {
			textId = super.getSuccessTextId(localLevel);			
		}
		return textId;
	}
}
