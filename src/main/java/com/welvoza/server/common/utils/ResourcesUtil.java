/*
 * Serves localised texts from one shared resource bundle, loaded once when the class initialises,
 * and falls back to the key for any missing text.
 */
package com.welvoza.server.common.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localised texts from the bundle "texts" (texts.properties and its language variants).
 */
public class ResourcesUtil {

	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	private final ResourceBundle bundle = ResourceBundle.getBundle("texts");

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	/** The text for the key, or the key itself when the bundle has none. */
	public String getProperty(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key such as "x.y" comes back as "x.y", so a missing text shows as its key
			// rather than failing.
			return key;
		}
	}

}
