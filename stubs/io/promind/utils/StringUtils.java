// Stand-in for the outside library's StringUtils, which no registry serves; written from its callers.
package io.promind.utils;

public class StringUtils {

	public static String replace(String text, String searchString, String replacement) {
		return org.apache.commons.lang3.StringUtils.replace(text, searchString, replacement);
	}

	public static boolean isBlank(CharSequence cs) {
		return org.apache.commons.lang3.StringUtils.isBlank(cs);
	}

	public static boolean isNotBlank(CharSequence cs) {
		return org.apache.commons.lang3.StringUtils.isNotBlank(cs);
	}

	/** The lines of text, split at each line break; none for null. */
	public static String[] splitLines(String text) {
		return text == null ? new String[0] : text.split("\\r?\\n|\\r");
	}

	public static boolean startsWith(CharSequence str, CharSequence prefix) {
		return org.apache.commons.lang3.StringUtils.startsWith(str, prefix);
	}

	public static boolean endsWith(CharSequence str, CharSequence suffix) {
		return org.apache.commons.lang3.StringUtils.endsWith(str, suffix);
	}

	/** The text between the first open and the next close, trimmed; null when either is missing. */
	public static String substringBetweenTrim(String str, String open, String close) {
		return org.apache.commons.lang3.StringUtils.trim(org.apache.commons.lang3.StringUtils.substringBetween(str, open, close));
	}

}
