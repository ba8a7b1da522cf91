/*
 * Looks up a configuration record by code and reads any of its properties by name, falling back to
 * a default when the record, the property or its value is missing.
 */
package com.welvoza.server.core.service.module_1_1.config.config_config;

import com.welvoza.server.core.ICockpitPersistable;
import com.welvoza.server.core.repository.module_1_1.config.config_corporatedesign.CONFIG_CorporateDesignRepository;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.stereotype.Service;

/**
 * Finds configuration records and reads their values.
 */
@Service
public class CONFIG_ConfigService {

	public ICockpitPersistable getConfig(CONFIG_CorporateDesignRepository repository, String code) {
		return repository.findByCode(code);
	}

	/** The record's value of the attribute (its bean property), or the default when it has none. */
	public Object getConfigValue(ICockpitPersistable config, String attribute, Object defaultValue) {
		if (config == null) {
			return defaultValue;
		}
		BeanWrapperImpl bean = new BeanWrapperImpl(config);
		// Reads through the bean getter, so "marginleft" calls getMarginleft; a property without a
		// getter counts as missing.
		Object value = bean.isReadableProperty(attribute) ? bean.getPropertyValue(attribute) : null;
		return value == null ? defaultValue : value;
	}

}
