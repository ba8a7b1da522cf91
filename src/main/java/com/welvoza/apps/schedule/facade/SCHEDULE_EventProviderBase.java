/*
 * Builds schedule events from a base object and appends them to a list the caller passes in,
 * adding nothing when the start date is null. Both builders set the same fields on each event: the
 * all-day flag, the time range, the German subject, the background color and the instance's id.
 * They differ only in how the end of the range is found. The stored default color is kept for
 * callers; the builders never read it and take the color as an argument instead.
 */
package com.welvoza.apps.schedule.facade;

import com.welvoza.server.core.domain.module_1_1.schedule.schedule_event.SCHEDULE_Event;
import com.welvoza.server.core.facade.domain.module_1_1.system.base.base_object.IBASE_Object;

import io.promind.utils.DateUtils;

import java.util.Date;
import java.util.List;

public abstract class SCHEDULE_EventProviderBase {
	
	private String defaultColor;

	public String getDefaultColor() {
		return defaultColor;
	}

	public void setDefaultColor(String defaultColor) {
		this.defaultColor = defaultColor;
	}

	/**
	 * The range runs from the midnight-AM value to the midnight-PM value that DateUtils derives
	 * from the start date; instance must be non-null because its id is read.
	 */
	public void addAlldayEvent(List<SCHEDULE_Event> sCHEDULE_EventList, IBASE_Object instance, Date eventStartDate, String eventName, String color) {
		if(eventStartDate!=null) {
			SCHEDULE_Event sCHEDULE_EventInstance = new SCHEDULE_Event();
			sCHEDULE_EventInstance.setAlldayevent(true);
			sCHEDULE_EventInstance.setEventTimespanRangeFrom(DateUtils.getMidnightAM(eventStartDate));
			sCHEDULE_EventInstance.setEventTimespanRangeTo(DateUtils.getMidnightPM(eventStartDate));
			sCHEDULE_EventInstance.setSubjectMLString_de(eventName);
			sCHEDULE_EventInstance.setStyleBackgroundColor(color);
			sCHEDULE_EventInstance.setObjectInstance(instance.getId());
			sCHEDULE_EventList.add(sCHEDULE_EventInstance);
		}
	}
	
	/**
	 * Non-all-day shortcut: when the end date is null, it becomes the start plus one hour.
	 */
	public void addEvent(List<SCHEDULE_Event> sCHEDULE_EventList, IBASE_Object instance, Date eventStartDate, Date eventEndDate, String eventName, String color) {
		addEvent(sCHEDULE_EventList, instance, eventStartDate, eventEndDate, eventName, color, false);
	}
	
	
	public void addEvent(List<SCHEDULE_Event> sCHEDULE_EventList, IBASE_Object instance, Date eventStartDate, Date eventEndDate, String eventName, String color, boolean allDay) {
		if(eventStartDate!=null) {
			SCHEDULE_Event sCHEDULE_EventInstance = new SCHEDULE_Event();
			sCHEDULE_EventInstance.setAlldayevent(allDay);
			sCHEDULE_EventInstance.setEventTimespanRangeFrom(eventStartDate);
			
			// end defaults to one hour after start for all-day events or when no end is given
			if(allDay) {
				// With allDay set, a supplied end is discarded, so a start of 09:00 with an end of
				// 17:00 still gives a range of 09:00 to 10:00.
				eventEndDate = DateUtils.addHours(eventStartDate, 1);
			}else{
				if(eventEndDate==null && eventStartDate!=null) {
					eventEndDate = DateUtils.addHours(eventStartDate, 1);
				}
			}
			
			sCHEDULE_EventInstance.setEventTimespanRangeTo(eventEndDate);	
			sCHEDULE_EventInstance.setSubjectMLString_de(eventName);
			sCHEDULE_EventInstance.setStyleBackgroundColor(color);
			sCHEDULE_EventInstance.setObjectInstance(instance.getId());
			sCHEDULE_EventList.add(sCHEDULE_EventInstance);
			
		}
	}
	

}
