// Stand-in for the outside library's DateUtils, which no registry serves; written from its callers.
package io.promind.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/** The start of the given day (00:00:00.000). */
	public static Date getMidnightAM(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** The end of the given day (23:59:59.999). */
	public static Date getMidnightPM(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getMidnightAM(date));
		cal.add(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MILLISECOND, -1);
		return cal.getTime();
	}

	public static Date addHours(Date date, int hours) {
		return org.apache.commons.lang3.time.DateUtils.addHours(date, hours);
	}

}
