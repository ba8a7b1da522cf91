package com.welvoza.server.core.domain.module_1_1.activitylog.activity_logentry;

/**
 * An activity log entry, as a status change returns it.
 */
public class ACTIVITY_LogEntry {
}
