// Stand-in for the outside library's UrlUtils, which no registry serves; written from its callers.
package io.promind.utils;

public class UrlUtils {

	/**
	 * The module path of a class's package: the part from its module segment on, e.g.
	 * "module_1_1.system.client.client_domain"; the whole package when it has no module segment.
	 */
	public static String getClassModuleName(Class<?> clazz) {
		String packageName = clazz.getPackage().getName();
		int module = packageName.indexOf("module_");
		return module < 0 ? packageName : packageName.substring(module);
	}

}
