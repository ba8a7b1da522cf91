/*
 * Stores corporate-design records in a concurrent map keyed by code, so save and findByCode can be
 * called from several threads.
 */
package com.welvoza.server.core.repository.module_1_1.config.config_corporatedesign;

import com.welvoza.server.core.domain.module_1_1.config.config_corporatedesign.CONFIG_CorporateDesign;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

/**
 * Keeps the corporate-design records in memory, by code.
 */
@Repository
public class CONFIG_CorporateDesignRepository {

	private final Map<String, CONFIG_CorporateDesign> records = new ConcurrentHashMap<>();

	public CONFIG_CorporateDesign save(CONFIG_CorporateDesign record) {
		// A second record with the same code replaces the first; a null code fails, because
		// ConcurrentHashMap rejects null keys.
		records.put(record.getCode(), record);
		return record;
	}

	public CONFIG_CorporateDesign findByCode(String code) {
		return records.get(code);
	}

}
