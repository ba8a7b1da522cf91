/*
 * Exposes a corporate design's stationary as a file reference whose location is resolved against
 * the client domain's data path.
 */
package com.welvoza.server.core.facade.domain.module_1_1.config.config_corporatedesign;

/**
 * A client's corporate design: margins and the default PDF stationary.
 */
public interface ICONFIG_CorporateDesign {

	/** A stored file, located relative to the client domain's data path. */
	interface FileReference {
		String getRelFileLocation();
	}

	FileReference getDefaultPdfTemplate();

}
