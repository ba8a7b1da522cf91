/*
 * Loads the settings resource once, into a static Properties, when the class loads. It then serves
 * each key with a system property of the same name taking precedence. The server base URL, the
 * current client domain and that domain's data folder are all derived from these keys on every
 * call, so a system property set later still takes effect.
 */
package com.welvoza.server.core.utils.user;

import com.welvoza.server.core.domain.module_1_1.system.client.client_domain.CLIENT_Domain;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.springframework.stereotype.Component;

/**
 * The user's context: server URL, client domain and its data folder. Values come from the
 * settings file welvoza.properties; a system property of the same name overrides each.
 */
@Component
public class UserContextUtil {

	private static final Properties SETTINGS = new Properties();

	static {
		// Runs once per class loader. An IOException while reading becomes an
		// UncheckedIOException, so the class fails to initialise.
		try (InputStream in = UserContextUtil.class.getResourceAsStream("/welvoza.properties")) {
			SETTINGS.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The setting's value; a system property of the same name wins over the settings file. */
	public static String getSetting(String key) {
		// A key missing from both sources gives the empty string, never null.
		return System.getProperty(key, SETTINGS.getProperty(key, ""));
	}

	/** The web base URL of the server, ending with '/'; withContext is part of the callers' contract. */
	public String getServerBaseurlWeb(boolean withContext) {
		String url = getSetting("welvoza.server.baseurl.web");
		return url.endsWith("/") ? url : url + "/";
	}

	public CLIENT_Domain getCurrentClientDomain() {
		return new CLIENT_Domain(getSetting("welvoza.clientdomain.id"), getSetting("welvoza.clientdomain.code"));
	}

	/** The data folder of the current client domain, ending with '/'. */
	public String getClientDomainDataPath() {
		// With a data path of /data and domain code 1_1 this gives "/data/client_1_1/". Tests
		// point the data-path system property at a temporary folder, which wins over the file.
		return getSetting("welvoza.data.path") + "/client_" + getCurrentClientDomain().getDomaincode() + "/";
	}

}
