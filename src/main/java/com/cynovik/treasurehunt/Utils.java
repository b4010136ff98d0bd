/*
 * Static helpers: URL form-encoding of a string, and reading an optional string entry out of a
 * plist dictionary.
 */
package com.cynovik.treasurehunt;

import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utils {

	/**
	 * UTF-8 URL encoding; UTF-8 is always supported, so the exception never comes.
	 */
	public static String encodeWithoutExceptions(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static String getStringOrNull(PListDict root, String key) {
		PListString item = root.getConfigurationWithDefault(key, null);
		// A missing item yields null instead of a call on the null item.
		return item != null ? item.getValue() : null;
	}
}
