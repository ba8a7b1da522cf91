/*
 * Holds a document's content as an in-memory byte array, the way the content service reads it.
 */
package com.welvoza.apps.content.model;

/**
 * A stored document together with its content.
 */
public class CONTENT_DocumentWithStream {

	private final byte[] content;

	public CONTENT_DocumentWithStream(byte[] content) {
		this.content = content;
	}

	public byte[] getContent() {
		return content;
	}

}
