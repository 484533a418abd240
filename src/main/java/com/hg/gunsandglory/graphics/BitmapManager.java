package com.hg.gunsandglory.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.hg.gunsandglory.GunsAndGloryApp;

import java.util.HashMap;
import java.util.Iterator;

import jp.ixrono.gunsandglory.gp.R;

/**
 * Cache of bitmaps decoded from drawable resources, looked up by resource id. The resources are
 * taken from the application when a bitmap is decoded, so the cache can be made before the
 * application has a context.
 */
public class BitmapManager {

	/** HUD font images; loadFontBitmaps loads them, recycleInGameImages keeps them */
	private static final int[] FONT_IMAGES = {
		R.drawable.hud_font_numbers,
		R.drawable.hud_font_numbers_scaled,
		R.drawable.hud_font_dollar,
		R.drawable.hud_font_calculate,
	};

	private static BitmapManager instance;

	private final HashMap<Integer, Bitmap> mBitmaps = new HashMap<Integer, Bitmap>();

	/** options for putBitmap, set by setBitmapOptions */
	private BitmapFactory.Options mOptions = new BitmapFactory.Options();

	public static synchronized BitmapManager sharedInstance() {
		if (instance == null) {
			instance = new BitmapManager();
		}
		return instance;
	}

	/**
	 * Sets how the following putBitmap calls decode: pixel format and dithering.
	 */
	public synchronized void setBitmapOptions(Bitmap.Config config, boolean dither) {
		// A fresh Options object, so options handed out earlier are left unchanged.
		mOptions = new BitmapFactory.Options();
		mOptions.inPreferredConfig = config;
		mOptions.inDither = dither;
	}

	public void putBitmap(int resId) {
		putBitmap(resId, resId);
	}

	/**
	 * Decodes the drawable resId with the current options and caches it under asId, so drawing code
	 * can ask for a pack's own tiles by the generic id; a bitmap cached before under asId is
	 * recycled.
	 */
	public synchronized void putBitmap(int resId, int asId) {
		Bitmap bitmap = decode(resId, mOptions);
		// If decoding fails, null is stored; getBitmap then decodes the image again with default
		// options, not mOptions.
		Bitmap old = mBitmaps.put(asId, bitmap);
		// Guards against recycling the bitmap that has just been stored.
		if (old != null && old != bitmap) {
			old.recycle();
		}
	}

	/**
	 * Returns the bitmap cached under id; one not cached (or recycled) is decoded and cached first.
	 */
	public synchronized Bitmap getBitmap(int id) {
		Bitmap bitmap = mBitmaps.get(id);
		if (bitmap == null || bitmap.isRecycled()) {
			// Decoded with default options, whatever setBitmapOptions last set.
			bitmap = decode(id, null);
			mBitmaps.put(id, bitmap);
		}
		return bitmap;
	}

	/**
	 * Loads the HUD font images that are not loaded yet.
	 */
	public synchronized void loadFontBitmaps() {
		for (int id : FONT_IMAGES) {
			getBitmap(id);
		}
	}

	/**
	 * Recycles and drops every cached bitmap except the HUD fonts.
	 */
	public synchronized void recycleInGameImages() {
		// The key set is backed by the map, so the iterator's remove drops the entry without
		// breaking the iteration.
		Iterator<Integer> ids = mBitmaps.keySet().iterator();
		while (ids.hasNext()) {
			int id = ids.next();
			if (!isFontImage(id)) {
				Bitmap bitmap = mBitmaps.get(id);
				if (bitmap != null) {
					bitmap.recycle();
				}
				ids.remove();
			}
		}
	}

	private static boolean isFontImage(int id) {
		for (int font : FONT_IMAGES) {
			if (font == id) {
				return true;
			}
		}
		return false;
	}

	private static Bitmap decode(int resId, BitmapFactory.Options options) {
		// Resources are fetched from the application at each decode, so one must exist by the
		// first decode.
		Bitmap bitmap = BitmapFactory.decodeResource(GunsAndGloryApp.getApplication().getResources(), resId, options);
		if (bitmap == null) {
			Log.e(GunsAndGloryApp.TAG, "Cannot decode bitmap " + resId);
		}
		return bitmap;
	}
}
