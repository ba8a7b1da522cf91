/*
 * Declares the contract for a named, colored source of schedule events that can be queried over a
 * date range.
 */
package com.welvoza.apps.schedule.facade;

import com.welvoza.server.core.facade.domain.module_1_1.schedule.schedule_eventbase.ISCHEDULE_EventBase;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public interface ISCHEDULE_EventProvider extends Serializable{

	String getEventName();

	String getDefaultColor();

	void setDefaultColor(String defaultColor);
	
	/**
	 * Returns this provider's events falling between the two dates, typed as any subtype of the
	 * event base.
	 */
	List<? extends ISCHEDULE_EventBase> getEvents(Date dateFrom, Date dateTo);
	
}
