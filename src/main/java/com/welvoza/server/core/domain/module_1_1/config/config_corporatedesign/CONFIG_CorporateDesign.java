/*
 * Holds one corporate-design record: its lookup code, four page margins in points and the
 * stationary's location, which it exposes only through a file reference. The margins stay null
 * until they are set, which leaves the default to the writer. The location is kept as a plain
 * string.
 */
package com.welvoza.server.core.domain.module_1_1.config.config_corporatedesign;

import com.welvoza.server.core.ICockpitPersistable;
import com.welvoza.server.core.facade.domain.module_1_1.config.config_corporatedesign.ICONFIG_CorporateDesign;

/**
 * A corporate-design record, found by its code. Margins are in points; null means the writer's
 * default.
 */
public class CONFIG_CorporateDesign implements ICONFIG_CorporateDesign, ICockpitPersistable {

	private String code;
	private Integer marginleft;
	private Integer marginright;
	private Integer margintop;
	private Integer marginbottom;
	private String defaultPdfTemplateLocation;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Integer getMarginleft() {
		return marginleft;
	}

	public void setMarginleft(Integer marginleft) {
		this.marginleft = marginleft;
	}

	public Integer getMarginright() {
		return marginright;
	}

	public void setMarginright(Integer marginright) {
		this.marginright = marginright;
	}

	public Integer getMargintop() {
		return margintop;
	}

	public void setMargintop(Integer margintop) {
		this.margintop = margintop;
	}

	public Integer getMarginbottom() {
		return marginbottom;
	}

	public void setMarginbottom(Integer marginbottom) {
		this.marginbottom = marginbottom;
	}

	/** Sets the stationary's location relative to the client domain's data path. */
	public void setDefaultPdfTemplateLocation(String defaultPdfTemplateLocation) {
		this.defaultPdfTemplateLocation = defaultPdfTemplateLocation;
	}

	@Override
	public FileReference getDefaultPdfTemplate() {
		// Answers null while no location is set; otherwise it returns a lambda that reads the
		// field on each call, so a later setter call changes what an earlier reference returns.
		return defaultPdfTemplateLocation == null ? null : () -> defaultPdfTemplateLocation;
	}

}
