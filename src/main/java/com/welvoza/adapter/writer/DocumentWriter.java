package com.welvoza.adapter.writer;

/**
 * A service that writes documents of one file type.
 */
public interface DocumentWriter {
}
