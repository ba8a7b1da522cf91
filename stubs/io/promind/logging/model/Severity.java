// Stand-in for the outside library's Severity, which no registry serves; written from its callers.
package io.promind.logging.model;

public enum Severity {
	ERROR
}
