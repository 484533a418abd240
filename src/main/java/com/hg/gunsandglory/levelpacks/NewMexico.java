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

/**
 * Level pack for campaign levels 1 to 10; the static *Pack methods supply pack data and the
 * overrides draw its tiles and pick its music.
 */
public class NewMexico extends LevelPack {

	/** Battle loops. */
	private static int[] battleLoops = {
		jp.ixrono.gunsandglory.gp.R.raw.music_loop1,
		jp.ixrono.gunsandglory.gp.R.raw.music_loop2,
		jp.ixrono.gunsandglory.gp.R.raw.music_loop4
	};
	
	/**
	 * An empty suffix means this pack's files use the base names without any suffix.
	 */
	static String getFileSuffixPack() { return ""; }

	/**
	 * Returns true only when a save exists for stateCode and the restored level is at most 10; the
	 * save is loaded even when false is returned.
	 */
	static boolean hasSaveGamePack(Context caller, int stateCode) {
		int saveGameStatus = UserProfile.getCurrentProfile().getSaveGameStatus(stateCode);
		if (saveGameStatus == 1) { // Game saved already?
			// Restore level state
			SaveGame.loadSavegameData(caller, stateCode, true, null);
			// Only for a specific level continue here, else go to campaign
			return (LevelPack.getLevel(false) <= 10);
		}
		return false;
	}



	static void loadIngameImagesPack() {
		
		// get cache, set default config for loading images
		BitmapManager bm = BitmapManager.sharedInstance();
		
		
		// load specific backgrounds and effects for this level
		// they will be referenced by the base class for internal drawing routines

		bm.setBitmapOptions(Bitmap.Config.RGB_565, false);
		
		// Loaded with RGB_565, so the frame and ground tiles below carry no alpha channel.
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.gng_frame);
		
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_floor);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_floor_var);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_wall_var);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_desert);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_desert_var);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_shadow);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_shadow_var);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_water);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside_var);
		
		// Path tiles and 1x1 elements are drawn over ground tiles and need transparency, so the
		// config switches to ARGB_4444 before they are loaded.
		bm.setBitmapOptions(Bitmap.Config.ARGB_4444, false);
		
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_path);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_path_var);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.e_1x1_bush);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.e_1x1_rocks_a);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.e_1x1_rocks_b);

	}
	
	static int getLevelSelectionLayoutPack() { return jp.ixrono.gunsandglory.gp.R.layout.screen_level_selection_new_mexico; }
	static int getFirstLevelImagePack() { return jp.ixrono.gunsandglory.gp.R.drawable.gng_levelmap_01; }
	static int getFirstLevelIdPack() { return 1; }
	
	
	@Override
	public void setBackgroundLoop(boolean stop) {
		Sound.setBackgroundLoop(jp.ixrono.gunsandglory.gp.R.raw.music_new_mexico);
	}
	
	@Override
	public int getNextLoop() {
		// Cycles through battleLoops by wave number, e.g. wave 5 with three entries picks index 2;
		// a negative wave would give a negative index.
		return battleLoops[GunsAndGloryThread.wave % battleLoops.length];
	}
	
	@Override
	public void drawBackgroundLayer(Canvas c, BackgroundMap bgm, float camX, float camY, int startX, int startY, int endX, int endY) {
		
		// scale tiles by the real tile size
		final int tileSize = GunsAndGloryThread.realTilesize;
		// offset for camera support
		final int camXInScreenCoords = (int)((float)tileSize * camX / GunsAndGloryThread.TILE);
		// Camera coordinates are in units of 7680 per tile, so camY 15360 with tileSize 40 shifts
		// by 80 pixels.
		final int camYInScreenCoords = (int)((float)tileSize * camY / GunsAndGloryThread.TILE);
		
		// bitmap cache for the tilesets
		final BitmapManager bmpCache = BitmapManager.sharedInstance();

		// extracted tile values; the image keeps its previous value for unmapped tile codes
		int img = 0;
		// frm is the source column and frmY the source row, both counted in whole tiles.
		int frm;
		int frmY;
		
		// draw tiles clipped by the field specified by the given function parameters
		for (int y = startY; y < endY; y++) {
			for (int x = startX; x < endX; x++) {
				
				// Reset per tile because the canyon branch adds to these values and the other
				// branches set only some of them.
				frm = 0;
				frmY = 0;
				
				// get raw value from map
				int i = bgm.getBackground(x, y);
				
				// nothing to do for empty tiles
				if (i == -1) {				
					continue;
					
				} else { // matching tile - compute a correct index to differ between probable tileset and image frames within this set
					
					if (i == 0) { // desert tile
						
						img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_desert;
						
							
					} else if (i > 0 && i < 48) { // start of canyon tiles, range 1 to 47
						
						// uses canyon map remapping, frames laid out in 4 image columns
						if (i < 16) {
							
							// initialize tileset and frame from remapped tileset array
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon;
							// The remap value is a frame index in a sheet four frames wide, e.g. 9
							// gives row 2, column 1.
							frmY += BackgroundMap.canyonImageRemap[i] / 4;
							frm += BackgroundMap.canyonImageRemap[i] % 4;
							
						}
							
						// variation tiles
						if ((i >= 17) && (i < 20)) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_desert_var;
							// Codes 17..19 map to frames 0..2; codes 16, 20, 24, 28, 32 and 36..47
							// match no inner range and draw with the previous img at frame 0.
							frm = i - 17;
						}
						
						if ((i >= 21) && (i < 24)) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_wall_var;
							frm = i - 21;
						}
						if ((i >= 25) && (i < 28)) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_wall_var;
							// Codes 25..27 use columns 3..5 of the first row, after the three
							// columns used by 21..23.
							frm = i - 25 + 3;
						}
						if ((i >= 29) && (i < 32)) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_wall_var;
							// Codes 29..35 use the second row of the same sheet with the same
							// column split as the first row.
							frmY = 1;
							frm = i - 29;
						}
						if ((i >= 33) && (i < 36)) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_wall_var;
							frmY = 1;
							frm = i - 33 + 3;
						}
						
					} else if (i >= 48 && i < 96) { // start of canyon floor tiles, range 48 to 95
						
						// set standard image and frame for ground tile
						img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_floor;
						
						// Codes 48..55, 64, 68, 72 and 76..95 keep the plain floor image at frame
						// 0.
						if ((i >= 56) && (i < 64)) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_shadow;
							frm = i - 56;							
						}
						if ((i >= 65) && (i < 68)) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_floor_var;
							frm = i - 65;							
						}						
						if ((i >= 69) && (i < 72)) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_shadow_var;
							frm = i - 69;							
						}
						if ((i >= 73) && (i < 76)) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_shadow_var;
							frm = i - 73 + 3;							
						}
						
					} else if (i == 96) { // single tile water
						img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_water;
						frm = 0;
						
					} else if (i >= 97 && i < 128) { // start of coast tiles, range 97 to 127
						// Code 97 reads waterImageRemap[1], so index 0 of that table is never used
						// here; code 112 matches no inner range.
						if (i >= 97 && i < 112) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside;
							                 // remapped frame index within 4 image columns
							frmY = BackgroundMap.waterImageRemap[i - 96] / 4;
							frm = BackgroundMap.waterImageRemap[i - 96] % 4;
						}
						if ((i >= 113) && (i < 116)) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside_var;
							frm = i - 113;							
						}
						if ((i >= 117) && (i < 120)) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside_var;
							frm = i - 117 + 3;							
						}
						if ((i >= 121) && (i < 124)) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside_var;
							frmY = 1;
							frm = i - 121;							
						}						
						if ((i >= 125) && (i < 128)) {
							img = jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside_var;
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
					
					// Codes above 127, and codes not matched in any range, draw with img from the
					// previous tile; img starts at 0 for the first tile of each call.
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
			// Sets a shared field as a side effect, so asking for the last level's text also
			// changes the end portrait.
			GunsAndGloryThread.specialEndPortrait = jp.ixrono.gunsandglory.gp.R.drawable.portrait_pedro;
			result = jp.ixrono.gunsandglory.gp.R.string.T_END_CAMPAIGN;
		} else {
			result = super.getSuccessTextId(localLevel);
		}
		
		return result;
	}
	
	
}
