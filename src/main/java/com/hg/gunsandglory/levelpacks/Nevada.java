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

/**
 * Level pack for campaign levels 41 to 50; the static *Pack methods supply pack data and the
 * overrides draw its tiles and pick its music.
 */
public class Nevada extends LevelPack {

	/** Battle loops. */
	private static int[] battleLoops = {
		R.raw.music_nevada,
		R.raw.music_loop2,
		R.raw.music_loop4
	};

	/**
	 * Appended to file names for this pack, so its data does not collide with packs using other
	 * suffixes.
	 */
	static String getFileSuffixPack() { return "_4"; }
	
	/**
	 * Returns true only when a save exists for stateCode and the restored level lies in 41..50;
	 * the save is loaded even when false is returned.
	 */
	static boolean hasSaveGamePack(Context caller, int stateCode) {
		int saveGameStatus = UserProfile.getCurrentProfile().getSaveGameStatus(stateCode);
		if (saveGameStatus == 1) { // Game saved already?
			// Restore level state
			SaveGame.loadSavegameData(caller, stateCode, true, null);
			// Only for a specific level continue here, else go to campaign
			return ((LevelPack.getLevel(false) > 40) && (LevelPack.getLevel(false) <= 50));
		}
		return false;
	}

	
	
	static void loadIngameImagesPack() {

		// get cache, set default config for loading images
		BitmapManager bm = BitmapManager.sharedInstance();
		
		
		// load specific backgrounds and effects for this level
		// they will be referenced by the base class for internal drawing routines

		bm.setBitmapOptions(Bitmap.Config.RGB_565, false);
		
		// Loaded with RGB_565, so these images carry no alpha channel.
		bm.putBitmap(R.drawable.gng_frame);
		
		bm.putBitmap(R.drawable.tiles_canyon);
		bm.putBitmap(R.drawable.tiles_canyon_floor);
		bm.putBitmap(R.drawable.tiles_canyon_floor_var);
		bm.putBitmap(R.drawable.tiles_canyon_wall_var);
		bm.putBitmap(R.drawable.tiles_desert);
		bm.putBitmap(R.drawable.tiles_desert_var);
		bm.putBitmap(R.drawable.tiles_shadow);
		bm.putBitmap(R.drawable.tiles_shadow_var);
		bm.putBitmap(R.drawable.tiles_water);
		bm.putBitmap(R.drawable.tiles_waterside);
		bm.putBitmap(R.drawable.tiles_waterside_var);
		
		// Path tiles and 1x1 elements are drawn over the ground and need alpha, so the config
		// switches to ARGB_4444 before loading them.
		bm.setBitmapOptions(Bitmap.Config.ARGB_4444, false);
		
		bm.putBitmap(R.drawable.tiles_path);
		bm.putBitmap(R.drawable.tiles_path_var);
		bm.putBitmap(R.drawable.e_1x1_bush);
		bm.putBitmap(R.drawable.e_1x1_rocks_a);
		bm.putBitmap(R.drawable.e_1x1_rocks_b);
	}
	
	static int getLevelSelectionLayoutPack() { return R.layout.screen_level_selection_nevada; }
	static int getFirstLevelImagePack() { return R.drawable.gng_levelmap_41; }
	static int getFirstLevelIdPack() { return 41; }
	
	
	@Override
	public void setBackgroundLoop(boolean stop) {
		Sound.setBackgroundLoop(R.raw.music_loop7);
	}
	
	@Override
	public int getNextLoop() {
		// Cycles through battleLoops by wave, e.g. wave 4 with three entries picks index 1; a
		// negative wave would give a negative index.
		return battleLoops[GunsAndGloryThread.wave % battleLoops.length];
	}

	@Override
	public void drawBackgroundLayer(Canvas c, BackgroundMap bgm, float camX, float camY, int startX, int startY, int endX, int endY) {
		
		// scale tiles by the real tile size
		final int tileSize = GunsAndGloryThread.realTilesize;
		// offset for camera support
		final int camXInScreenCoords = (int)((float)tileSize * camX / GunsAndGloryThread.TILE);
		// Camera coordinates are in units of 7680 per tile, so camX 3840 with tileSize 32 shifts
		// by 16 pixels.
		final int camYInScreenCoords = (int)((float)tileSize * camY / GunsAndGloryThread.TILE);
		
		// bitmap cache for the tilesets
		final BitmapManager bmpCache = BitmapManager.sharedInstance();

		// extracted tile values; the image keeps its previous value for unmapped tile codes
		int img = 0;
		// frm is the source column and frmY the source row, both in whole tiles.
		int frm;
		int frmY;
		
		// draw tiles clipped by the field specified by the given function parameters
		for (int y = startY; y < endY; y++) {
			for (int x = startX; x < endX; x++) {
				
				// Reset per tile; the canyon branch adds to these values, so they must start at
				// zero.
				frm = 0;
				frmY = 0;
				
				// get raw value from map
				int i = bgm.getBackground(x, y);
				
				// nothing to do for empty tiles
				if (i == -1) {				
					continue;
					
				} else { // matching tile - compute a correct index to differ between probable tileset and image frames within this set
					
					if (i == 0) { // desert tile
						
						img = R.drawable.tiles_desert;
						
							
					} else if (i > 0 && i < 48) { // start of canyon tiles, range 1 to 47
						
						// uses canyon map remapping, frames laid out in 4 image columns
						if (i < 16) {
							
							// initialize tileset and frame from remapped tileset array
							img = R.drawable.tiles_canyon;
							// The remap value is a frame index in a sheet four frames wide, e.g. 6
							// gives row 1, column 2.
							frmY += BackgroundMap.canyonImageRemap[i] / 4;
							frm += BackgroundMap.canyonImageRemap[i] % 4;
							
						}
							
						// variation tiles
						if ((i >= 17) && (i < 20)) {
							img = R.drawable.tiles_desert_var;
							// Codes 17..19 map to frames 0..2; code 16 and 20 fall through and
							// draw with the previous img.
							frm = i - 17;
						}
						
						if ((i >= 21) && (i < 24)) {
							img = R.drawable.tiles_canyon_wall_var;
							frm = i - 21;
						}
						if ((i >= 25) && (i < 28)) {
							img = R.drawable.tiles_canyon_wall_var;
							// Codes 25..27 use columns 3..5 of the first row, after the three used
							// by 21..23.
							frm = i - 25 + 3;
						}
						if ((i >= 29) && (i < 32)) {
							img = R.drawable.tiles_canyon_wall_var;
							// Codes 29..35 use the second row of the same sheet, mirroring the
							// first-row layout.
							frmY = 1;
							frm = i - 29;
						}
						if ((i >= 33) && (i < 36)) {
							img = R.drawable.tiles_canyon_wall_var;
							frmY = 1;
							frm = i - 33 + 3;
						}
						
					} else if (i >= 48 && i < 96) { // start of canyon floor tiles, range 48 to 95
						
						// set standard image and frame for ground tile
						img = R.drawable.tiles_canyon_floor;
						
						// Codes 48..55, 64 and other unmatched floor codes keep the plain floor
						// image at frame 0.
						if ((i >= 56) && (i < 64)) {
							img = R.drawable.tiles_shadow;
							frm = i - 56;							
						}
						if ((i >= 65) && (i < 68)) {
							img = R.drawable.tiles_canyon_floor_var;
							frm = i - 65;							
						}						
						if ((i >= 69) && (i < 72)) {
							img = R.drawable.tiles_shadow_var;
							frm = i - 69;							
						}
						if ((i >= 73) && (i < 76)) {
							img = R.drawable.tiles_shadow_var;
							frm = i - 73 + 3;							
						}
						
					} else if (i == 96) { // single tile water
						img = R.drawable.tiles_water;
						frm = 0;
						
					} else if (i >= 97 && i < 128) { // start of coast tiles, range 97 to 127
						// Code 97 reads waterImageRemap[1], so index 0 of that table is never used
						// here.
						if (i >= 97 && i < 112) {
							img = R.drawable.tiles_waterside;
							                 // remapped frame index within 4 image columns
							frmY = BackgroundMap.waterImageRemap[i - 96] / 4;
							frm = BackgroundMap.waterImageRemap[i - 96] % 4;
						}
						if ((i >= 113) && (i < 116)) {
							img = R.drawable.tiles_waterside_var;
							frm = i - 113;							
						}
						if ((i >= 117) && (i < 120)) {
							img = R.drawable.tiles_waterside_var;
							frm = i - 117 + 3;							
						}
						if ((i >= 121) && (i < 124)) {
							img = R.drawable.tiles_waterside_var;
							frmY = 1;
							frm = i - 121;							
						}						
						if ((i >= 125) && (i < 128)) {
							img = R.drawable.tiles_waterside_var;
							frmY = 1;
							frm = i - 125 + 3;							
						}
						
					} 
					
					// set location within src bitmap
					mBackgroundSrc.set(frm * tileSize, frmY * tileSize, frm * tileSize + tileSize, frmY * tileSize + tileSize);
					
					// set tile on dst
					mBackgroundDst.set(
						x * tileSize - camXInScreenCoords,
						y * tileSize - camYInScreenCoords,
						x * tileSize - camXInScreenCoords + tileSize,
						y * tileSize - camYInScreenCoords + tileSize
					);
					
					// Codes above 127, or codes not matched in a range, draw with img from the
					// previous tile; img starts at 0 for the first tile.
					c.drawBitmap(bmpCache.getBitmap(img), mBackgroundSrc, mBackgroundDst, null);
				}
			}
		}		
	}

	@Override
	public int getSuccessTextId(int localLevel) {

		int result;
		
		// special end text and portrait for the last level
		if (localLevel == 10) {
			// Sets a shared field as a side effect, so calling this for the last level also
			// changes the end portrait.
			GunsAndGloryThread.specialEndPortrait = R.drawable.portrait_pedro;
			result = R.string.T_CAMPAIGN_51_06;
		} else {
			result = super.getSuccessTextId(localLevel);
		}
		
		return result;
	}
	
	
	
}
