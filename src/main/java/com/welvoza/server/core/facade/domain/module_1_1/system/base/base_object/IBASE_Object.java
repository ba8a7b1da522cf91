/*
 * Gives each stored object the id that schedule events refer to.
 */
package com.welvoza.server.core.facade.domain.module_1_1.system.base.base_object;

/**
 * A stored object; its id is what a schedule event points back to.
 */
public interface IBASE_Object {

	String getId();

}
