package com.welvoza.server.core.facade.domain.module_1_1.system.base.base_objectmlwithworkflow;

/**
 * A multilingual object that runs through a workflow.
 */
public interface IBASE_ObjectMLWithWorkflow {
}
