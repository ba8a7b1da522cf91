/*
 * Checks the event-building helpers of SCHEDULE_EventProviderBase, which append SCHEDULE_Event
 * objects to a list the caller owns. The tests build times as local date-times in the system
 * default zone and compare them in epoch milliseconds. They cover the all-day span, the default
 * one-hour end, how an explicit end interacts with the all-day flag, and that a null start adds
 * nothing.
 */
package com.welvoza.apps.schedule.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvoza.server.core.domain.module_1_1.schedule.schedule_event.SCHEDULE_Event;
import com.welvoza.server.core.facade.domain.module_1_1.system.base.base_object.IBASE_Object;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class SCHEDULE_EventProviderBaseTest {

	/**
	 * Milliseconds in an hour, used when comparing getTime values.
	 */
	private static final long HOUR = 3600_000L;

	/**
	 * An empty anonymous subclass, so only the base class's own behaviour is exercised.
	 */
	private final SCHEDULE_EventProviderBase provider = new SCHEDULE_EventProviderBase() {
	};
	/**
	 * The lambda's single method returns "obj-42", and events are expected to store that value as
	 * their object instance.
	 */
	private final IBASE_Object instance = () -> "obj-42";
	private final List<SCHEDULE_Event> events = new ArrayList<>();

	/**
	 * Local times in the default zone, so expected day boundaries are local midnight on any
	 * machine.
	 */
	private static Date at(int day, int hour, int minute) {
		return Date.from(LocalDateTime.of(2026, 3, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant());
	}

	@Test
	void alldayEventSpansItsDay() {
		provider.addAlldayEvent(events, instance, at(10, 14, 30), "Birthday", "#ff0000");

		assertEquals(1, events.size());
		SCHEDULE_Event event = events.get(0);
		assertTrue(event.getAlldayevent());
		assertEquals(at(10, 0, 0), event.getEventTimespanRangeFrom());
		// The span is local midnight to one millisecond before the next midnight. For example,
		// 14:30 on day 10 gives 00:00:00.000 to 23:59:59.999 on day 10.
		assertEquals(at(11, 0, 0).getTime() - 1, event.getEventTimespanRangeTo().getTime());
		assertEquals("Birthday", event.getSubjectMLString_de());
		assertEquals("#ff0000", event.getStyleBackgroundColor());
		assertEquals("obj-42", event.getObjectInstance());
	}

	@Test
	void eventWithoutEndEndsAnHourAfterStart() {
		provider.addEvent(events, instance, at(10, 9, 0), null, "Meeting", "blue");

		SCHEDULE_Event event = events.get(0);
		assertFalse(event.getAlldayevent());
		assertEquals(at(10, 9, 0), event.getEventTimespanRangeFrom());
		// A null end gives start plus 3,600,000 ms, so 09:00 yields 10:00.
		assertEquals(at(10, 9, 0).getTime() + HOUR, event.getEventTimespanRangeTo().getTime());
		assertEquals("Meeting", event.getSubjectMLString_de());
		assertEquals("blue", event.getStyleBackgroundColor());
		assertEquals("obj-42", event.getObjectInstance());
	}

	@Test
	void givenEndIsKeptUnlessAllDay() {
		provider.addEvent(events, instance, at(10, 9, 0), at(10, 12, 0), "Workshop", "green");
		provider.addEvent(events, instance, at(10, 9, 0), at(10, 12, 0), "Holiday", "green", true);

		assertEquals(at(10, 12, 0), events.get(0).getEventTimespanRangeTo());
		assertTrue(events.get(1).getAlldayevent());
		// With the all-day flag set, the given 12:00 end is ignored and the end falls an hour
		// after start, at 10:00.
		assertEquals(at(10, 10, 0), events.get(1).getEventTimespanRangeTo());
	}

	@Test
	void nullStartAddsNothing() {
		// A null start adds nothing through all three overloads, even with a null instance.
		provider.addAlldayEvent(events, null, null, "x", "y");
		provider.addEvent(events, null, null, at(10, 12, 0), "x", "y");
		provider.addEvent(events, null, null, null, "x", "y", true);

		assertTrue(events.isEmpty());
	}
}
