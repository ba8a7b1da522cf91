/*
 * Extracts ids from object reference strings.
 */
package com.welvoza.server.core.utils;

/**
 * Object references are written {TYPE:ID}.
 */
public class ObjectRefUtils {

	/** The id of a reference {TYPE:ID}: what follows the last ':', without the braces. */
	public static String getCockpitIdFromObjectRefString(String objectRef) {
		String ref = objectRef.trim().replaceAll("^\\{|\\}$", "");
		// "{TASK:42}" becomes "TASK:42" and then "42"; with no ':' the whole text is kept.
		return ref.substring(ref.lastIndexOf(':') + 1).trim();
	}

}
