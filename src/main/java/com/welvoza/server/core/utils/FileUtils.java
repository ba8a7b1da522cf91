/*
 * Builds paths under the client domain's data path and makes the folders they need, joining the
 * parts by plain string concatenation.
 */
package com.welvoza.server.core.utils;

import com.welvoza.server.core.utils.user.UserContextUtil;

import java.io.File;

/**
 * Paths of files in the client domain's data folder.
 */
public class FileUtils {

	/** The file's path in the client domain's data folder; createFolder makes the folder if missing. */
	public String getPathAndFileToFile(UserContextUtil userContext, String fileName, boolean createFolder) {
		String path = userContext.getClientDomainDataPath() + fileName;
		if (createFolder) {
			// Makes the file's parent folder, not the file itself, so "docs/a.pdf" creates docs.
			new File(path).getParentFile().mkdirs();
		}
		return path;
	}

	/**
	 * The folder of an object's files, ending with '/': data path, module path, object id. The
	 * attribute's folder inside it is made if missing.
	 */
	public static String getPathToFile(UserContextUtil userContext, String objectId, String modulePath, String attrName) {
		String path = userContext.getClientDomainDataPath() + modulePath + "/" + objectId + "/";
		// The attribute's folder is made inside the object's folder, but the returned path stops
		// at the object id.
		new File(path + attrName).mkdirs();
		return path;
	}

	/** The name with every character that is not allowed in file names replaced by '_'. */
	public static String normalizeFileName(String fileName) {
		// Also trims the result, so " a:b " becomes "a_b".
		return fileName == null ? null : fileName.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_").trim();
	}

}
