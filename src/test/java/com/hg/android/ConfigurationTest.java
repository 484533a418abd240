/*
 * Loads the shipped property list twice: once through the util NSDictionary, where nested
 * dictionaries come back as that same class, arrays as lists and plist booleans and integers as
 * boxed Java values; and once through Configuration, which init must fill before getFeature can
 * answer. getFeature returns whatever the feature entry holds, whether a dictionary or a string,
 * and it returns null for an absent feature. dictionaryWithAsset returns null for an asset that
 * does not exist.
 */
package com.hg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.hg.gunsandglory.util.NSDictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The property-list parser under both dictionary names, on the shipped config.plist. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

  @Test
  public void plistGivesNestedDictionariesOfTheCallersTypeArraysAndValues() {
    Application app = RuntimeEnvironment.getApplication();
    // The casts below hold because this path yields util NSDictionary objects, not the CoreTypes
    // kind that Configuration hands out.
    NSDictionary config = NSDictionary.dictionaryWithAsset(app, Configuration.CONFIG_ASSET);
    NSDictionary moregames = (NSDictionary) config.objectForKey("moregames");
    assertEquals(Boolean.TRUE, moregames.objectForKey("intro"));
    assertEquals(Boolean.FALSE, moregames.objectForKey("button"));
    NSDictionary link = (NSDictionary) ((List<?>) moregames.objectForKey("linklist")).get(0);
    assertTrue(link.getStringValue("url").startsWith("http"));
    assertTrue(((NSDictionary) config.objectForKey("facebook")).isEmpty());
    // A plist integer has to arrive as Integer, not Long or String, for this check to pass.
    assertTrue(((NSDictionary) config.objectForKey("removeads")).objectForKey("count") instanceof Integer);

    Configuration.init(app);
    CoreTypes.NSDictionary removeads = Configuration.getFeature("removeads");
    assertEquals(86400000, removeads.getIntValue("timeout"));
    String analytics = Configuration.getFeature("google.analytics");
    assertTrue(analytics.startsWith("UA-"));
    // A feature absent from the file gives null rather than an empty value.
    assertNull(Configuration.getFeature("flurry.analytics"));
    assertNull(NSDictionary.dictionaryWithAsset(app, "missing.plist"));
  }
}
