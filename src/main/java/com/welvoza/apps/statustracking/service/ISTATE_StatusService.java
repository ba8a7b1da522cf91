/*
 * Declares a contract for recording a workflow object's status-group change as an activity log
 * entry.
 */
package com.welvoza.apps.statustracking.service;

import com.welvoza.server.core.domain.module_1_1.activitylog.activity_logentry.ACTIVITY_LogEntry;
import com.welvoza.server.core.facade.domain.module_1_1.state.state_statusgroup.STATE_statusgroup;
import com.welvoza.server.core.facade.domain.module_1_1.system.base.base_objectmlwithworkflow.IBASE_ObjectMLWithWorkflow;

public interface ISTATE_StatusService {

    /**
     * Returns the log entry built from the old and new status groups.
     */
    ACTIVITY_LogEntry logStatusChange(IBASE_ObjectMLWithWorkflow statusObject, STATE_statusgroup oldStatus, STATE_statusgroup newStatus);

    /**
     * Overload that also receives a second, related workflow object.
     */
    ACTIVITY_LogEntry logStatusChange(IBASE_ObjectMLWithWorkflow statusObject, IBASE_ObjectMLWithWorkflow relatedObject, STATE_statusgroup oldStatus, STATE_statusgroup newStatus);
}
