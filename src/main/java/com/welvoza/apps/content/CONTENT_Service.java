/*
 * Loads a stored document's bytes from the client domain's content folder and wraps them for
 * download, answering null instead of throwing when the file is missing or cannot be read.
 */
package com.welvoza.apps.content;

import com.welvoza.apps.content.model.CONTENT_DocumentWithStream;
import com.welvoza.logging.CockpitLogging;
import com.welvoza.server.core.utils.user.UserContextUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Documents are stored by id in the folder "content" of the client domain's data path; the id is
 * taken as a plain file name there.
 */
@Service
public class CONTENT_Service implements ICONTENT_Service {

	@Autowired
	private UserContextUtil userContext;

	@Override
	public CONTENT_DocumentWithStream handleDownload(String id, String version, String fileName, String contentType, boolean asAttachment, boolean preview) {
		// Only the id's last path segment is used as the file name, so an id "a/b.pdf" reads
		// content/b.pdf.
		File file = new File(userContext.getClientDomainDataPath() + "content", new File(id).getName());
		if (!file.isFile()) {
			return null;
		}
		try {
			return new CONTENT_DocumentWithStream(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			CockpitLogging.addException(e, id);
			return null;
		}
	}

}
