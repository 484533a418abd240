package com.hg.android;

import android.content.Context;

import com.hg.android.CoreTypes.NSDictionary;

/**
 * Application configuration from the asset config.plist: its top-level dict maps a feature name
 * to the feature's entry. A feature missing there is switched off.
 */
public class Configuration {

	public static final String CONFIG_ASSET = "config.plist";

	private static Configuration instance;

	private final Context context;
	private final NSDictionary features = new NSDictionary();

	private Configuration(Context context) {
		this.context = context;
		// readAsset's result is not checked. When the asset is missing, features stays empty and
		// every feature reads as switched off. On a parse error, the entries read before it stay.
		features.readAsset(context, CONFIG_ASSET);
	}

	/**
	 * Reads the configuration; later calls read it again.
	 */
	public static void init(Context context) {
		// Keeps the application context, so the static instance does not hold on to an activity.
		instance = new Configuration(context.getApplicationContext());
	}

	/**
	 * The configuration read by init, or null before it.
	 */
	public static Configuration getConfigutation() {
		return instance;
	}

	/**
	 * Returns the entry of a feature (a dictionary, string, ...), or null when it is switched off or
	 * init has not run.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getFeature(String featureName) {
		// The cast is unchecked. A caller asking for the wrong type gets a ClassCastException
		// where it assigns the result.
		return instance != null ? (T) instance.features.objectForKey(featureName) : null;
	}

	public Context getContext() {
		return context;
	}
}
