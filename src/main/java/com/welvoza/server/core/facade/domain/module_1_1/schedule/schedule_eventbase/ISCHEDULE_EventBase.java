package com.welvoza.server.core.facade.domain.module_1_1.schedule.schedule_eventbase;

/**
 * What an event provider returns.
 */
public interface ISCHEDULE_EventBase {
}
