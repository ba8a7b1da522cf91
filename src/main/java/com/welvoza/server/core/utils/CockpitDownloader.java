/*
 * Copies one file from the store server into a local folder, reading the server's base address
 * from a setting on each call and logging, not throwing, any failure.
 */
package com.welvoza.server.core.utils;

import com.welvoza.logging.CockpitLogging;
import com.welvoza.server.core.utils.user.UserContextUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Fetches files from the store server, whose base URL is the setting welvoza.store.url.
 */
public class CockpitDownloader {

	/** Downloads storePath + fileName into the folder; fetches nothing while no store URL is set. */
	public static void downloadToFolder(String storePath, String fileName, String folder) {
		String storeUrl = UserContextUtil.getSetting("welvoza.store.url");
		if (storeUrl.isEmpty()) {
			return;
		}
		// The base, storePath and fileName are joined as they are, so storePath must carry its own
		// slashes.
		try (InputStream in = new URL(storeUrl + storePath + fileName).openStream()) {
			new File(folder).mkdirs();
			// An existing file of that name is overwritten.
			Files.copy(in, new File(folder, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			CockpitLogging.addException(e, storePath + fileName);
		}
	}

}
