/*
 * Describes one client domain by an id and a domain code, both fixed at construction and never
 * changed afterwards; either may be null because the constructor does not check.
 */
package com.welvoza.server.core.domain.module_1_1.system.client.client_domain;

import com.welvoza.server.core.ICockpitPersistable;

/**
 * A client domain: the tenant whose data a user works on.
 */
public class CLIENT_Domain implements ICockpitPersistable {

	private final String id;
	private final String domaincode;

	public CLIENT_Domain(String id, String domaincode) {
		this.id = id;
		this.domaincode = domaincode;
	}

	public String getId() {
		return id;
	}

	public String getDomaincode() {
		return domaincode;
	}

}
