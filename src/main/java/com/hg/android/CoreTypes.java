package com.hg.android;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Core data types shared by the hg libraries.
 */
public class CoreTypes {

	private static final String TAG = "HG.CoreTypes";

	/**
	 * Dictionary read from an XML property list: dict becomes a dictionary of this dictionary's own
	 * type, array an ArrayList, string a String, integer an Integer, real a Double, true/false a
	 * Boolean.
	 */
	public static class NSDictionary extends HashMap<String, Object> {

		private static final long serialVersionUID = 1L;

		public Object objectForKey(String key) {
			return get(key);
		}

		public boolean hasKey(String key) {
			return containsKey(key);
		}

		/**
		 * Returns the value as a String, or null when the key is missing.
		 */
		public String getStringValue(String key) {
			Object value = get(key);
			return value != null ? value.toString() : null;
		}

		/**
		 * Returns the value as an int; 0 when the key is missing or the value is no number.
		 */
		public int getIntValue(String key) {
			Object value = get(key);
			if (value instanceof Number) {
				// A real is truncated, e.g. 2.7 gives 2.
				return ((Number) value).intValue();
			}
			try {
				// A text value such as " 12 " is trimmed and parsed. Text that is not an int, or
				// lies beyond int range, gives 0.
				return value != null ? Integer.parseInt(value.toString().trim()) : 0;
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/**
		 * Creates the dictionaries nested in a parsed list; subclasses return their own type.
		 */
		protected NSDictionary newDictionary() {
			return new NSDictionary();
		}

		/**
		 * Fills this dictionary from the top-level dict of a property-list asset.
		 *
		 * @return false when the asset is missing or no valid property list
		 */
		public boolean readAsset(Context context, String fileName) {
			InputStream in = null;
			try {
				in = context.getAssets().open(fileName);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				int type;
				// Skips the XML declaration, comments and whitespace up to the first element. An
				// empty document stops at END_DOCUMENT, and the require below then throws.
				do {
					type = parser.next();
				} while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
				// The root must be plist with a dict as its first child. Anything else throws
				// XmlPullParserException, and readAsset returns false.
				parser.require(XmlPullParser.START_TAG, null, "plist");
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "dict");
				// Entries are added to this dictionary as they are read, so a later parse error
				// leaves them in place even though false is returned.
				readDict(parser, this);
				return true;
			} catch (IOException e) {
				Log.e(TAG, "Cannot read " + fileName, e);
			} catch (XmlPullParserException | NumberFormatException e) {
				// NumberFormatException comes from an integer or real element whose text is no
				// number.
				Log.e(TAG, "Cannot parse " + fileName, e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
			return false;
		}

		/** reads the entries of the dict the parser stands on, up to its end tag */
		private void readDict(XmlPullParser parser, NSDictionary dict) throws XmlPullParserException, IOException {
			// nextTag skips whitespace. The loop ends on the dict's own end tag, and an empty dict
			// adds nothing.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				parser.require(XmlPullParser.START_TAG, null, "key");
				String key = parser.nextText();
				// Moves from the key's end tag to the start tag of its value.
				parser.nextTag();
				// A key given twice keeps the later value.
				dict.put(key, readValue(parser));
			}
		}

		/** reads the value element the parser stands on; afterwards it stands on its end tag */
		private Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException {
			String name = parser.getName();
			if ("dict".equals(name)) {
				// Goes through newDictionary so that nested dicts take the subclass's type.
				NSDictionary dict = newDictionary();
				readDict(parser, dict);
				return dict;
			} else if ("array".equals(name)) {
				ArrayList<Object> array = new ArrayList<Object>();
				// An empty array gives an empty list.
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					array.add(readValue(parser));
				}
				return array;
			} else if ("true".equals(name) || "false".equals(name)) {
				// true and false are empty elements; nextTag steps onto their end tag.
				parser.nextTag();
				return Boolean.valueOf(name);
			}
			// nextText leaves the parser on the end tag. Any other element (string, date, data,
			// ...) becomes its trimmed text.
			String text = parser.nextText().trim();
			if ("integer".equals(name)) {
				return Integer.valueOf(text);
			} else if ("real".equals(name)) {
				return Double.valueOf(text);
			}
			return text;
		}
	}
}
