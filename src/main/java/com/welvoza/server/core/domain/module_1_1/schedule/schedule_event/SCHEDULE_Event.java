/*
 * Carries one calendar event as an event provider fills it in: an all-day flag, a start and an
 * end, a subjectMLString_de text, a background colour and an objectInstance value. It is a plain
 * bean with no checks, so nothing makes the end come after the start.
 */
package com.welvoza.server.core.domain.module_1_1.schedule.schedule_event;

import com.welvoza.server.core.facade.domain.module_1_1.schedule.schedule_eventbase.ISCHEDULE_EventBase;

import java.util.Date;

/**
 * A schedule event, as an event provider fills it in.
 */
public class SCHEDULE_Event implements ISCHEDULE_EventBase {

	/**
	 * Primitive, so an event is not all-day unless it is marked so.
	 */
	private boolean alldayevent;
	/**
	 * Both ends may be null; the setters keep the caller's Date objects themselves, so changing
	 * one afterwards changes the event.
	 */
	private Date eventTimespanRangeFrom;
	private Date eventTimespanRangeTo;
	private String subjectMLString_de;
	private String styleBackgroundColor;
	private String objectInstance;

	public boolean getAlldayevent() {
		return alldayevent;
	}

	public void setAlldayevent(boolean alldayevent) {
		this.alldayevent = alldayevent;
	}

	public Date getEventTimespanRangeFrom() {
		return eventTimespanRangeFrom;
	}

	public void setEventTimespanRangeFrom(Date eventTimespanRangeFrom) {
		this.eventTimespanRangeFrom = eventTimespanRangeFrom;
	}

	public Date getEventTimespanRangeTo() {
		return eventTimespanRangeTo;
	}

	public void setEventTimespanRangeTo(Date eventTimespanRangeTo) {
		this.eventTimespanRangeTo = eventTimespanRangeTo;
	}

	public String getSubjectMLString_de() {
		return subjectMLString_de;
	}

	public void setSubjectMLString_de(String subjectMLString_de) {
		this.subjectMLString_de = subjectMLString_de;
	}

	public String getStyleBackgroundColor() {
		return styleBackgroundColor;
	}

	public void setStyleBackgroundColor(String styleBackgroundColor) {
		this.styleBackgroundColor = styleBackgroundColor;
	}

	public String getObjectInstance() {
		return objectInstance;
	}

	public void setObjectInstance(String objectInstance) {
		this.objectInstance = objectInstance;
	}

}
