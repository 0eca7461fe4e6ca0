/*
 * Fixed date and time patterns, each constant owning one SimpleDateFormat built with the default
 * locale and time zone. format and parse return null for null input.
 */
package com.lorleto.smartlock.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public enum TimeUtil {

	/**
	 * hh is the 12-hour clock with no AM/PM marker and HH the 24-hour clock: 15:30 formats as
	 * 03:30 under TIME_NOT_SECOND.
	 */
	TIME_NOT_SECOND("hh:mm"), TIME_NOT_SECOND_OF_DAY("HH:mm"), TIME_NOT_HOUR("mm:ss"), TIME("hh:mm:ss"), TIME_OF_DAY(
			"HH:mm:ss"), DATE_NOT_DAY("yyyy-MM"), DATE_NOT_YEAR("MM-dd"), DATE_NOT_YEAR_1(
			"MM/dd"), DATE("yyyy-MM-dd"), ALL("yyyy-MM-dd hh:mm:ss"), ALL_OF_DAY("yyyy-MM-dd HH:mm:ss"), ALL_OF_DAY_NO_SEC(
			"yyyy-MM-dd HH:mm"), ALL_NO_CONNECTOR("yyyyMMddHHmmss");

	DateFormat df;

	private TimeUtil(String pattern) {
		this.df = new SimpleDateFormat(pattern);
	}

	public String format(Date date) {
		return date != null ? this.df.format(date) : null;
	}

	public Date parse(String source) throws ParseException {
		// Text that does not match the pattern throws ParseException.
		return source != null ? this.df.parse(source) : null;
	}
}
