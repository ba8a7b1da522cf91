/*
 * Sends server exceptions and messages to one slf4j logger, logging exceptions and error messages
 * at error level and every other severity at info.
 */
package com.welvoza.logging;

import io.promind.logging.model.Severity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs exceptions and messages of the server through slf4j.
 */
public class CockpitLogging {

	private static final Logger log = LoggerFactory.getLogger(CockpitLogging.class);

	/** Logs the exception together with what was being worked on. */
	public static void addException(Exception e, Object context) {
		// The exception is passed as the last argument with no placeholder left for it, so slf4j
		// also prints its stack trace.
		log.error("{} (context: {})", e.getMessage(), context, e);
	}

	public static void addGenericMessage(Severity severity, String message, String details) {
		if (severity == Severity.ERROR) {
			log.error("{} {}", message, details);
		} else {
			log.info("{} {}", message, details);
		}
	}

}
