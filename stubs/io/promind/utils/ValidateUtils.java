// Stand-in for the outside library's ValidateUtils, which no registry serves; written from its callers.
package io.promind.utils;

import java.util.regex.Pattern;

public class ValidateUtils {

	private static final Pattern UUID = Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

	public static boolean isUUID(String value) {
		return value != null && UUID.matcher(value).matches();
	}

}
