/*
 * Mississippi level pack: static hooks that LevelPack looks up by reflection (by exact name and
 * parameter list), plus instance overrides for music, tile drawing and end-of-level text.
 * LevelPack's static facade finds this class through its state code, then calls the hooks with a
 * null receiver, so they must stay static and keep their names and signatures. The pack covers
 * global level ids 11 to 20. drawBackgroundLayer maps each background code from BackgroundMap to a
 * cell in one of the tile sheets that loadIngameImagesPack registered, so both must agree on the
 * drawable ids.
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

public class Mississippi extends LevelPack {
	
	/**
	 * Indexed by wave modulo length: wave 0 plays music_loop3, wave 1 music_loop1, wave 2
	 * music_loop2, then the cycle repeats.
	 */
	private static int[] battleLoops = {
			R.raw.music_loop3,
			R.raw.music_loop1,
			R.raw.music_loop2
	};
	
	static String getFileSuffixPack() {
		return "_1";
	}
	
	/**
	 * Only a save status of 1 triggers loading the save data. The pack then claims the save only
	 * if the global level index lies in 11..20, the range that starts at getFirstLevelIdPack.
	 */
	static boolean hasSaveGamePack(Context caller, int stateCode) {
		int status = UserProfile.getCurrentProfile().getSaveGameStatus(stateCode);
		// saved level belongs to this level pack?
		if (status == 1) {
			SaveGame.loadSavegameData(caller, stateCode, true, null);
			if (getLevel(false) > 10 && getLevel(false) <= 20) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Bitmaps registered before the option switch use RGB_565, which has no alpha channel. The
	 * path tiles and 1x1 elements after it use ARGB_4444, which keeps one. drawBackgroundLayer
	 * fetches only the second id of each two-argument putBitmap pair.
	 */
	static void loadIngameImagesPack() {
		BitmapManager bm = BitmapManager.sharedInstance();
		bm.setBitmapOptions(Bitmap.Config.RGB_565, false);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.gng_frame);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.miss_tiles_canyon, jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_floor);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_floor_var);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.miss_tiles_canyon_wall_var, jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_wall_var);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.miss_tiles_desert, jp.ixrono.gunsandglory.gp.R.drawable.tiles_desert);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.miss_tiles_desert_var, jp.ixrono.gunsandglory.gp.R.drawable.tiles_desert_var);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_shadow);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_shadow_var);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.tiles_water);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.miss_tiles_waterside, jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.miss_tiles_waterside_var, jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside_var);
		bm.setBitmapOptions(Bitmap.Config.ARGB_4444, false);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.miss_tiles_path, jp.ixrono.gunsandglory.gp.R.drawable.tiles_path);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.miss_tiles_path_var, jp.ixrono.gunsandglory.gp.R.drawable.tiles_path_var);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.e_1x1_bush);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.e_1x1_rocks_a);
		bm.putBitmap(jp.ixrono.gunsandglory.gp.R.drawable.e_1x1_rocks_b);
	}
	
	static int getLevelSelectionLayoutPack() {
		return jp.ixrono.gunsandglory.gp.R.layout.screen_level_selection_mississippi;
	}
	
	static int getFirstLevelImagePack() {
		return jp.ixrono.gunsandglory.gp.R.drawable.gng_levelmap_11;
	}
	
	/**
	 * LevelPack.getLevel(true) subtracts this and adds 1, so global level 20 becomes local level
	 * 10.
	 */
	static int getFirstLevelIdPack() {
		return 11;
	}

	@Override
	public void setBackgroundLoop(boolean isMenuLoop) {
		// isMenuLoop is ignored; menus and battles start the same track here.
		Sound.setBackgroundLoop(R.raw.music_mississippi);
	}
	
	@Override
	public int getNextLoop() {
		// Example: wave 4 gives 4 % 3 = 1, which selects music_loop1.
		return battleLoops[GunsAndGloryThread.wave % battleLoops.length];
	}
	
	@Override
	public void drawBackgroundLayer(Canvas c, BackgroundMap bgm, float camX, float camY, int startX, int startY, int endX, int endY) {
		int tilesize = GunsAndGloryThread.realTilesize;
		// Camera positions are in TILE units; scaling by realTilesize/TILE turns them into pixels,
		// so a camX of one TILE shifts drawing left by one realTilesize.
		int camXInScreenCoords = (int)((float)tilesize * camX / GunsAndGloryThread.TILE);
		int camYInScreenCoords = (int)((float)tilesize * camY / GunsAndGloryThread.TILE);
		
		int tile;
		int resource = 0;
		int imgX, imgY;
		
		BitmapManager bmpCache = BitmapManager.sharedInstance();

		// End indices are exclusive; drawBufferedBackground passes bgm.width and bgm.height to
		// render the whole map into its buffer.
		for (int y = startY; y < endY; y++) {
			for (int x = startX; x < endX; x++) {
				imgX = 0;
				imgY = 0;
				tile = bgm.getBackground(x, y);
				// Code -1 draws nothing for that cell.
				if (tile == -1) {
					continue;
				} else if (tile == 0) {
					resource = jp.ixrono.gunsandglory.gp.R.drawable.tiles_desert;
					imgX = 0;
				} else if (tile > 0 && tile < 48) {
					if (tile < 16) {
						resource = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon;
						// The remap value indexes a sheet four cells wide. For example, a value of
						// 6 gives column 2, row 1.
						imgX = BackgroundMap.canyonImageRemap[tile] % 4;
						imgY = BackgroundMap.canyonImageRemap[tile] / 4;
					}
					if (tile >= 17  && tile < 20) {
						resource = jp.ixrono.gunsandglory.gp.R.drawable.tiles_desert_var;
						imgX = tile - 17;
					}
					if (tile >= 21  && tile < 24) {
						resource = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_wall_var;
						imgX = tile - 21;
					}
					if (tile >= 25 && tile < 28) {
						resource = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_wall_var;
						// These variants sit in columns 3 to 5 of the same sheet row. For example,
						// tile 26 gives imgX 4, imgY 0.
						imgX = tile - 25 + 3;
					}
					if (tile >= 29 && tile < 32) {
						resource = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_wall_var;
						imgX = tile - 29;
						imgY = 1;
					}
					if (tile >= 33 && tile < 36) {
						resource = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_wall_var;
						imgX = tile - 33 + 3;
						imgY = 1;
					}
				} else if (tile >= 48 && tile < 96) {
					// Codes 48..95 default to the floor cell 0 unless a subrange below picks a
					// shadow or floor variant. For example, tile 58 gives shadow column 2.
					resource = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_floor;
					imgX = 0;
					if (tile >= 56 && tile < 64) {
						resource = jp.ixrono.gunsandglory.gp.R.drawable.tiles_shadow;
						imgX = tile - 56;
					}
					if (tile >= 65 && tile < 68) {
						resource = jp.ixrono.gunsandglory.gp.R.drawable.tiles_canyon_floor_var;
						imgX = tile - 65;
					}
					if (tile >= 69 && tile < 72) {
						resource = jp.ixrono.gunsandglory.gp.R.drawable.tiles_shadow_var;
						imgX = tile - 69;
					}
					if (tile >= 73 && tile < 76) {
						resource = jp.ixrono.gunsandglory.gp.R.drawable.tiles_shadow_var;
						imgX = tile - 73 + 3;
					}
				} else if (tile == 96) {
					resource = jp.ixrono.gunsandglory.gp.R.drawable.tiles_water;
					imgX = 0;
				} else if (tile >= 97 && tile < 128) {
					if (tile >= 97 && tile < 112) {
						resource = jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside;
						// The waterside remap is indexed from tile - 96, so tile 97 reads entry 1.
						imgX = BackgroundMap.waterImageRemap[tile-96] % 4;
						imgY = BackgroundMap.waterImageRemap[tile-96] / 4;
					}
					if (tile >= 113  && tile < 116) {
						resource = jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside_var;
						imgX = tile - 113;
					}
					if (tile >= 117  && tile < 120) {
						resource = jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside_var;
						imgX = tile - 117 + 3;
					}
					if (tile >= 121  && tile < 124) {
						resource = jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside_var;
						imgX = tile - 121;
						imgY = 1;
					}
					if (tile >= 125  && tile < 128) {
						resource = jp.ixrono.gunsandglory.gp.R.drawable.tiles_waterside_var;
						imgX = tile - 125 + 3;
						imgY = 1;
					}
				}
				
				// Each tile overwrites the inherited Rect fields: the source is the chosen sheet
				// cell, and the destination is the map cell shifted by the camera.
				mBackgroundSrc.set(imgX * tilesize, 
						imgY * tilesize, 
						imgX * tilesize + tilesize, 
						imgY * tilesize + tilesize);
				mBackgroundDst.set(x * tilesize - camXInScreenCoords, 
						y * tilesize - camYInScreenCoords, 
						x * tilesize - camXInScreenCoords + tilesize, 
						y * tilesize - camYInScreenCoords + tilesize);
				
				c.drawBitmap(bmpCache.getBitmap(resource), mBackgroundSrc, mBackgroundDst, null);
			
			}		
		}
	}
	
	@Override
	public int getSuccessTextId(int localLevel) {
		// Local level 10, the last of ids 11..20, shows the campaign ending text. Every other
		// level uses the base text, which sets the same portrait.
		if (localLevel == 10) {
			GunsAndGloryThread.specialEndPortrait = jp.ixrono.gunsandglory.gp.R.drawable.portrait_pedro;
			return jp.ixrono.gunsandglory.gp.R.string.T_END_CAMPAIGN_2;
		}
		return super.getSuccessTextId(localLevel);
	}
	
}
