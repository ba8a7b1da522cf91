package com.welvoza.apps.content;

import com.welvoza.apps.content.model.CONTENT_DocumentWithStream;

/**
 * Serves stored documents.
 */
public interface ICONTENT_Service {

	/** The document with the id, or null when there is none. */
	CONTENT_DocumentWithStream handleDownload(String id, String version, String fileName, String contentType, boolean asAttachment, boolean preview);

}
