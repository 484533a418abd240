package com.hg.gunsandglory.util;

import android.content.Context;

import com.hg.android.CoreTypes;

/**
 * The game's name for the property-list dictionary; dictionaries nested in it are of this type
 * too.
 */
public class NSDictionary extends CoreTypes.NSDictionary {

	private static final long serialVersionUID = 1L;

	/**
	 * Reads the top-level dict of a property-list asset; null when it cannot be read.
	 */
	public static NSDictionary dictionaryWithAsset(Context context, String fileName) {
		NSDictionary dict = new NSDictionary();
		// A dictionary that fails to read is dropped, and null is returned.
		return dict.readAsset(context, fileName) ? dict : null;
	}

	@Override
	protected CoreTypes.NSDictionary newDictionary() {
		// Makes the dictionaries nested inside come back as this type.
		return new NSDictionary();
	}
}
