/*
 * Converts between Date objects, epoch values and display strings, using a fixed set of pattern
 * constants, each backed by a prebuilt SimpleDateFormat. Strings in the zone-stamped timestamp
 * pattern are written by a shared static formatter and read back through a per-thread one. Several
 * methods take seconds rather than milliseconds (formatToStringYMDHM, formatMillisInDetail,
 * getWeekDate) and multiply by 1000 first. The relative-time helpers compare a target Calendar
 * with the current one and choose a resource string or an absolute pattern. The day-boundary
 * helpers set a Calendar to 00:00:00.000 or 23:59:59.999 and return either epoch milliseconds or
 * the timestamp string.
 */
package com.daldania.doctoranswer.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.daldania.doctoranswer.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * All formatters use the device's default time zone and locale, so the E (weekday) patterns follow
 * the default locale's language. The mm:ss duration formatter alone uses GMT.
 */
public class TimeFormatUtil {
	
	private static final String TAG = "TimeFormatUtil";

    public static final int WEEKDAYS = 7;
	
	/**
	 * Has a one-letter millisecond field and a numeric zone offset, so parseGmtTime expects input
	 * shaped like "2013-05-01 08:30:00.0 +0800".
	 */
	private static final String FMT_GMT_TIME = "yyyy-MM-dd HH:mm:ss.S Z";
	/**
	 * 时:分 格式
	 */
	private static final String FMT_HH_MM = "HH:mm";
	
	private static final String FMT_MM_DD = "MM-dd";
	
	private static final String FMT_MM_DD_HH_MM = "MM-dd HH:mm";
	
	private static final String FMT_YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm";
	
	private static final String FMT_YYYY_MM_DD_HH_MM_SS = "yyyy/MM/dd HH:mm:ss";
	
	private static final String FMT_YYYY_MM_DD = "yyyy-MM-dd"; 
	
	/**
	 * Month and day sit next to literal Chinese characters, and E adds the weekday text after a
	 * space.
	 */
	private static final String FMT_MM_DD_E = "MM月dd日 E";
	
	/**
	 * The weekday comes first, then month and day inside full-width parentheses, with a trailing
	 * space.
	 */
	private static final String FMT_E_MM_DD = "E （MM月dd日） ";
	
	private static final String FMT_MM_DD_CHINA = "MM月dd日 ";
	
	private static final String FMT_MM_SS = "mm:ss";
	
	private static final String FMT_YYYYMMDD = "yyyyMMdd";
	
	/**
	 * Gives month, day, hour and minute; the pattern has no seconds field.
	 */
	private static final String FMT_MM_DD_HH_MM_SECOND = "MM月dd日 HH:mm";
	
	private static final SimpleDateFormat GMT_DATE_FMT = new SimpleDateFormat(FMT_GMT_TIME);
	
	private static final SimpleDateFormat KK_MM_FMT = new SimpleDateFormat(FMT_HH_MM);
	
	private static final SimpleDateFormat MM_DD_FMT = new SimpleDateFormat(FMT_MM_DD);
	
	private static final SimpleDateFormat MM_DD_KK_MM_FMT = new SimpleDateFormat(FMT_MM_DD_HH_MM);
	
	private static final SimpleDateFormat YYYY_MM_DD_KK_MM_FMT = new SimpleDateFormat(FMT_YYYY_MM_DD_HH_MM);
	
	private static final SimpleDateFormat YYYY_MM_DD_KK_MM_SS_FMT = new SimpleDateFormat(FMT_YYYY_MM_DD_HH_MM_SS);
	
	private static final SimpleDateFormat YYYY_MM_DD_FMT = new SimpleDateFormat(FMT_YYYY_MM_DD);
	
	private static final SimpleDateFormat MM_DD_E = new SimpleDateFormat(FMT_MM_DD_E);
	
	private static final SimpleDateFormat E_MM_DD = new SimpleDateFormat(FMT_E_MM_DD);
	
	private static final SimpleDateFormat MM_DD_CHINA = new SimpleDateFormat(FMT_MM_DD_CHINA);
	
	private static final SimpleDateFormat MM_SS_FMT = new SimpleDateFormat(FMT_MM_SS);
	
	private static final SimpleDateFormat YYYYMMDD_FMT = new SimpleDateFormat(FMT_YYYYMMDD);
	
	private static final SimpleDateFormat MM_DD_HH_MM_SECOND_FMT = new SimpleDateFormat(FMT_MM_DD_HH_MM_SECOND);
	
	/**
	 * Starts empty on every thread; parseGmtTime fills it the first time that thread parses.
	 */
	private static final ThreadLocal<SimpleDateFormat> T_GMT_DATE_FMT = new ThreadLocal<SimpleDateFormat>();
	/**
	 * Ordered Sunday first, so index 0 matches Calendar.SUNDAY and Calendar.DAY_OF_WEEK minus 1
	 * gives the index.
	 */
	public static String [] WEEK = {
		"周日",
		"周一",
		"周二",
		"周三",
		"周四",
		"周五",
		"周六",
	};
	
	/**
	 * 
	 * <pre>
	 * 	 解析GMT时间字符串													
	 * </pre>
	 * 
	 * @param context
	 * @param gmtDateStr
	 * @return
	 */
	public static Date parseGmtTime(Context context, String gmtDateStr){
		// Stays null for empty or null input and for any string that fails to parse.
		Date date = null;
		if(!TextUtils.isEmpty(gmtDateStr)){
			try {
				// The first call on a thread builds a formatter and stores it in the ThreadLocal;
				// later calls on that thread reuse it.
				SimpleDateFormat fmt = T_GMT_DATE_FMT.get();
				if (fmt == null) {
                    synchronized (TimeFormatUtil.class) {
                        fmt = T_GMT_DATE_FMT.get();
                        if (fmt == null) {
                            fmt = new  SimpleDateFormat(FMT_GMT_TIME);
                            T_GMT_DATE_FMT.set(fmt);
                        }
                    }
                }
				// parse(String) reads from the start of the text and may leave trailing characters
				// unread; a mismatch throws ParseException.
				date = fmt.parse(gmtDateStr);
			} catch (Exception e) {
				// Any exception is logged and swallowed, so the caller sees null, not an error.
				Log.e(TAG, "parseGMTTime error.", e);
			}
		}
		
		return date;
	}
	
	/**
	 * 
	 * <pre>
	 * 	 解析GMT时间字符串为毫秒值												
	 * </pre>
	 * 
	 * @param context
	 * @param gmtDateStr
	 * @return
	 */
	public static long parseGmtTimeInMillis(Context context, String gmtDateStr){
		Date d = parseGmtTime(context, gmtDateStr);
		// Returns 0 for missing or unparseable input, which callers cannot tell apart from the
		// epoch itself.
		return d != null ? d.getTime() : 0;
	}
	
	public static Date parseYMD(Context context, String strDate) {
		Date date = null;
		try {
			// The default formatter is lenient, so "2013-02-30" parses as 2013-03-02. Only
			// ParseException is caught, and a mismatch returns null.
			date = YYYY_MM_DD_FMT.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return date;
	}
	
	
	public static String parseYMDKM(Context context, String gmtDateStr){
		// An empty or unparseable string gives a null Date, and that null is passed on to the
		// formatter.
		Date date = parseGmtTime(context, gmtDateStr);
		return formatToYMDKM(context, date);
	}
	
	/**
	 * 
	 * <pre>
	 * 	 格式化为GMT时间字符串												
	 * </pre>
	 * 
	 * @param context
	 * @param date
	 * @return
	 */
	public static String formatToGmtTime(Context context, Date date){
		// The output ends with the device's current offset, such as "+0800", so parseGmtTime can
		// read it back as the same instant.
		return GMT_DATE_FMT.format(date);
	}
	
	/**
	 * 
	 * <pre>
	 * 	 格式化毫秒数为GMT时间字符串												
	 * </pre>
	 * 
	 * @param context
	 * @param millis
	 * @return
	 */
	public static String formatToGmtTime(Context context, long millis) {
		return GMT_DATE_FMT.format(new Date(millis));
	}
	
	public static String formatToYMDKM(Context context, Date date) {
		return YYYY_MM_DD_KK_MM_FMT.format(date);
	}
	
	public static String formatToYMDKMS(Context context, Date date) {
		return YYYY_MM_DD_KK_MM_SS_FMT.format(date);
	}
	
	public static String formatToYMD(Context context, Date date) {
		return YYYY_MM_DD_FMT.format(date);
	}
	
	/**
	 * 
	 * <pre>
	 * 	 格式化时间为月日字符串												
	 * </pre>
	 * 
	 * @param context
	 * @param millis
	 * @return
	 */
	public static String formatToMD(Context context, long millis) {
		// millis is epoch milliseconds, shown as local month-day, e.g. "09-01".
		return MM_DD_FMT.format(new Date(millis));
	}
	
	/**
	 * 
	 * <pre>
	 * 	 格式化时间为月日字符串												
	 * </pre>
	 * 
	 * @param date
	 * @return
	 */
	public static String formatToMD(Date date) {
		return MM_DD_FMT.format(date);
	}
	
	/**
	 * 
	 * <pre>
	 * 	 格式化时间为月日、时分字符串												
	 * </pre>
	 * 
	 * @param context
	 * @param date
	 * @return
	 */
	public static String formatToMDKM(Context context, Date date){
		return MM_DD_KK_MM_FMT.format(date);
	}
	
	/**
	 * 
	 * <pre>
	 * 	 格式化时间为时分字符串												
	 * </pre>
	 * 
	 * @param context
	 * @param date
	 * @return
	 */
	public static String formatToHM(Context context, Date date){
		return KK_MM_FMT.format(date);
	}
	
	/**
	 * 
	 * <pre>
	 * 	  格式化时间为【月日 周几】
	 * </pre>
	 * 
	 * @param context
	 * @param date
	 * @return
	 */
	public static String formatToMDE(Context context, Date date){
		// For September 1 this gives "09月01日 " followed by the weekday name in the default locale.
		return MM_DD_E.format(date);
	}
	
	public static String formatToEMD(Context context, Date date){
		return E_MM_DD.format(date);
	}
	
	/**
	 * 
	 * <pre>
	 * 	  格式化时间为【月日 】
	 * </pre>
	 * 
	 * @param context
	 * @param date
	 * @return
	 */
	public static String formatToMD(Context context, Date date){
		// The pattern keeps a trailing space, so callers get "09月01日 " with the space included.
		return MM_DD_CHINA.format(date);
	}
	
	/**
	 * 
	 * <pre>
	 * 	 格式化毫秒数为mm:ss格式												
	 * </pre>
	 * 
	 * @param context
	 * @param millis
	 * @return
	 */
	public static String formatToMS(Context context, long millis) {
		// Only the minute and second are shown, so 3,725,000 ms (1 h 2 min 5 s) prints 02:05.
		MM_SS_FMT.setTimeZone(TimeZone.getTimeZone("GMT"));
		return MM_SS_FMT.format(new Date(millis));
	}
	
	/**
	 * 
	 * <pre>
	 * 	 格式化为yyyyMMdd格式													
	 * </pre>
	 * 
	 * @param millis
	 * @return
	 */
	public static String formatToYYYYMMDD(long millis) {
		// Has no separators, e.g. "20130901" in local time.
		return YYYYMMDD_FMT.format(new Date(millis));
	}
	
	public static String formatToYYYY_MM_DD(long millis) {
		return YYYY_MM_DD_FMT.format(new Date(millis));
	}
	
	
	public static String formatToStringYMDHM(long millis) {	
		// Takes seconds: 86,400 becomes 86,400,000 ms, one day after the epoch, and is then shown
		// in local time.
		return YYYY_MM_DD_KK_MM_FMT.format(new Date(millis * 1000));
	}
	
	public static String formatToMDHMS(Context context, Date date) {	
		return MM_DD_HH_MM_SECOND_FMT.format(date);
	}
	
	public static String formatToMDHMS(Date date) {	
		return MM_DD_HH_MM_SECOND_FMT.format(date);
	}
	
	/**
	 * 比较当前日期
	 * <pre>
	 * 	 格式化毫秒为人阅读时间，包括【刚刚】【十分钟前】【09月01日 23:40】【2012-09-01 20:10】【明天 08.30】
	 * </pre>
	 * 
	 * @param context
	 * @param millis 以秒为单位，取值时候需要x1000
	 * @return
	 */
	public static String formatMillisInDetail(Context context, long millis) {
		String result = "";
		Calendar calendarNow = Calendar.getInstance();
		long currentTime = calendarNow.getTimeInMillis();
		// millis is in seconds here, as the Javadoc states, so it is scaled to milliseconds for
		// the Calendar.
		Date date = new Date(millis * 1000);
		Calendar calendarCertain = Calendar.getInstance();
		calendarCertain.setTimeInMillis(date.getTime());
		// Turns the current time into seconds so that it compares in the same unit as millis.
		currentTime = currentTime / 1000;
		if (millis > currentTime) {// 未来(明天)
			int days = calendarNow.get(Calendar.DAY_OF_YEAR);
			// DAY_OF_YEAR ignores the year. From December 31 to January 1 the difference is 1 −
			// 365 = −364, which skips "tomorrow" and lands in the different-year branch.
			int dayDiff = calendarCertain.get(Calendar.DAY_OF_YEAR) - days;
			if (dayDiff == 1) {
				// 当仅有相隔一天是，判断时间。明天 08:30
				result = context != null ? context.getString(R.string.tomorrow, KK_MM_FMT.format(calendarCertain.getTime())) : "";
			} else if (calendarNow.get(Calendar.YEAR) != calendarCertain.get(Calendar.YEAR)) {
				// 如果不是同一年 ，直接显示 2012-09-01 23:10格式
				result = YYYY_MM_DD_KK_MM_FMT.format(calendarCertain.getTime());
			} else if (calendarNow.get(Calendar.MONTH) == calendarCertain.get(Calendar.MONTH) && calendarNow.get(Calendar.DATE) == calendarCertain.get(Calendar.DATE)) {
				// 当同一天显示 15:31
				result = KK_MM_FMT.format(calendarCertain.getTime());
			} else {
				// 属于同一年但是后日，显示09月01日 23:10
				result = MM_DD_HH_MM_SECOND_FMT.format(calendarCertain.getTime());
			}
		} else {// 过去
			// interval is in seconds, and m and h are whole minutes and hours. For 3,725 s, m = 62
			// and h = 1, so the hour branch shows 1.
			long interval = currentTime - millis;
			long m = interval / 60;
			long h = m / 60;
			// This branch is past or present, so interval is never negative; "just now" shows only
			// when both times fall in the same second.
			if (interval < 1) {
				result = context != null ? context.getResources().getString(R.string.just_now) : "";
			} else if (interval >= 1 && interval < 60) {// 秒
				result = context != null ? context.getResources().getString(R.string.millis_time_format, (int)interval) : "";
			} else if (m >= 1 && m < 60) {// 分钟
				result = context != null ? context.getResources().getString(R.string.mintues_time_format, (int)m) : "";
			} else if (h >= 1 && h < 24) {// 小时
				result = context != null ? context.getResources().getString(R.string.hour_time_format, (int)h) : "";
			} else if (calendarNow.get(Calendar.YEAR) != calendarCertain.get(Calendar.YEAR)) {// 如果不是同一年
				result = YYYY_MM_DD_KK_MM_FMT.format(calendarCertain.getTime());
			} else {// 超过一天 直接显示 09月01日 23:10
				result = MM_DD_HH_MM_SECOND_FMT.format(calendarCertain.getTime());
			}
		}
		return result;
	}
	
	/**
	 * 
	 * <pre>
	 * 	 格式化为闹拉铃毫秒为人阅读时间												
	 * </pre>
	 * 
	 * @param context
	 * @param millis
	 * @return
	 */
	public static String formatWidgetAlarmTime(Context context, long millis) {
		Calendar calendarNow = Calendar.getInstance();
		// Unlike formatMillisInDetail, millis here is already in milliseconds.
		Date certainDate = new Date(millis);
		Calendar calendarCertain = Calendar.getInstance();
		calendarCertain.setTimeInMillis(certainDate.getTime());
		int days = calendarNow.get(Calendar.DAY_OF_YEAR);
		int dayDiff = calendarCertain.get(Calendar.DAY_OF_YEAR) - days;
		String time = "";
		// A non-positive value means no alarm is set; this is checked before the day difference is
		// used.
		if(millis <= 0) {// 0
			time = context.getResources().getString(R.string.widget_alarm_un_set_up_time);
		} else if(dayDiff == 1) {//次日闹铃
			// DateFormat.format accepts a Number and treats it as epoch milliseconds, so the raw
			// long is formatted directly.
			time = context.getString(R.string.tomorrow, KK_MM_FMT.format(millis));
		} else if(dayDiff == 0) {// 当天
			// Only the hour and minute are shown when the alarm falls on the same day-of-year as
			// now.
			time = KK_MM_FMT.format(calendarCertain.getTime());
		} else if(calendarNow.get(Calendar.YEAR) != calendarCertain.get(Calendar.YEAR)) {// 超一年
			time = YYYY_MM_DD_KK_MM_FMT.format(calendarCertain.getTime());
		} else {
			time = MM_DD_KK_MM_FMT.format(calendarCertain.getTime());
		}
		return time;
	}
	
	/**
	 * 
	 * <pre>
	 * 	 获取昨天结束时间												
	 * </pre>
	 * 
	 * @param context
	 * @return
	 */
	public static String getYesToday(Context context) {
		Calendar startYesToday = Calendar.getInstance();
		// The lenient Calendar rolls day 0 back to the end of the previous month, so on March 1
		// this gives the last day of February.
		startYesToday.set(Calendar.DAY_OF_MONTH, startYesToday.get(Calendar.DAY_OF_MONTH) - 1);
		startYesToday.set(Calendar.HOUR_OF_DAY, 23);
		startYesToday.set(Calendar.MINUTE, 59);
		startYesToday.set(Calendar.SECOND, 59);
		startYesToday.set(Calendar.MILLISECOND, 999);
		// Returns the end of yesterday as a timestamp string, not as milliseconds.
		return formatToGmtTime(context, startYesToday.getTime());
	}
	
	/**
	 * 
	 * <pre>
	 * 	 获取今天开始时间												
	 * </pre>
	 * 
	 * @return
	 */
	public static long getTodayStartTime() {
		Calendar startTodayDay = Calendar.getInstance();
		startTodayDay.set(Calendar.HOUR_OF_DAY, 0);
		startTodayDay.set(Calendar.MINUTE, 0);
		startTodayDay.set(Calendar.SECOND, 0);
		startTodayDay.set(Calendar.MILLISECOND, 0);
		// Local midnight of the current day, in epoch milliseconds.
		return startTodayDay.getTime().getTime();
	}
	
	/**
	 * 
	 * <pre>
	 * 	 获取今天结束时间												
	 * </pre>
	 * 
	 * @return
	 */
	public static long getTodayEndTime() {
		Calendar endTodayDay = Calendar.getInstance();
		endTodayDay.set(Calendar.HOUR_OF_DAY, 23);
		endTodayDay.set(Calendar.MINUTE, 59);
		endTodayDay.set(Calendar.SECOND, 59);
		endTodayDay.set(Calendar.MILLISECOND, 999);
		return endTodayDay.getTime().getTime();
	}
	
	/**
	 * 
	 * <pre>
	 * 	 获取明天结束时间												
	 * </pre>
	 * 
	 * @param context
	 * @return
	 */
	public static String getTomorrowEndTime(Context context) {
		Calendar tomorrowDay = Calendar.getInstance();
		// A day past the month's end rolls over, so January 31 becomes February 1.
		tomorrowDay.set(Calendar.DAY_OF_MONTH, tomorrowDay.get(Calendar.DAY_OF_MONTH) + 1);
		tomorrowDay.set(Calendar.HOUR_OF_DAY, 23);
		tomorrowDay.set(Calendar.MINUTE, 59);
		tomorrowDay.set(Calendar.SECOND, 59);
		tomorrowDay.set(Calendar.MILLISECOND, 999);
		return formatToGmtTime(context, tomorrowDay.getTime());
	}

	/**
	 * 
	 * <pre>
	 * 	 获取一周的结束时间												
	 * </pre>
	 * 
	 * @param context
	 * @return
	 */
	public static String getWeekEndTime(Context context) {
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setTime(new Date());
		// MONDAY + 6 is past Calendar.SATURDAY; the lenient Calendar counts it six days from the
		// week's Monday, which lands on the Sunday that ends that week.
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek() + 6);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		return formatToGmtTime(context, c.getTime());
	}
	
	/**
	 * 
	 * <pre>
	 * 	 通过间隔从某一天结束时间获取到另一天结束
	 * </pre>
	 * 
	 * @param startDate
	 * @param interval
	 * @return
	 */
	public static Date getDateWithInterval(Date startDate, int interval){
		Calendar c = Calendar.getInstance();
		c.setTime(startDate);
		// Runs interval − 1 times. An interval of 1 or less returns startDate unchanged, time of
		// day included; an interval of 3 moves forward two days and ends at 23:59:59.999.
		for(int i=1;i<interval;i++){
			c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 1);
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			c.set(Calendar.SECOND, 59);
			c.set(Calendar.MILLISECOND, 999);
		}
		return c.getTime();
	}
	
	/**
	 * 是否已经超过
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public static boolean isOverDays(Date startDate, Date endDate) {
		// Equal dates count as over.
		if (startDate.compareTo(endDate) >= 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 获取两个日期之间的天数
	 * @param nowTime
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	public static int getIntervalDays(Date nowTime, Date startTime, Date endTime){
		if (nowTime.compareTo(endTime) > 0) {
			// −1 marks a range that has already ended relative to nowTime.
			return -1;
		}
		
		if (nowTime.compareTo(startTime) >= 0) {
			// Once now has reached the start, counting begins from now rather than from the
			// original start.
			startTime = nowTime;
		}
		
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        startCalendar.setTime(startTime);
        endCalendar.setTime(endTime);
        // The swap keeps start earlier than end when the given startTime comes after endTime.
        if (startCalendar.after(endCalendar)){
            startCalendar.setTime(endTime);
            endCalendar.setTime(startTime);
        }
        int dayCount = 0;
         
        int sYear = startCalendar.get(Calendar.YEAR);
        int eYear = endCalendar.get(Calendar.YEAR);
        // Starts with the day-of-year difference, which the loop then corrects by adding one full
        // year length for each year boundary crossed.
        dayCount = endCalendar.get(Calendar.DAY_OF_YEAR) - startCalendar.get(Calendar.DAY_OF_YEAR);
         
        for(int i=0; i<(eYear - sYear);i++){
            // Adds the length of start's current year before moving it forward. From 2012-12-30
            // (day 365 of a leap year) to 2013-01-02 (day 2), the count is 2 − 365 + 366 = 3.
            dayCount += startCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            startCalendar.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR)+1);
            }
         
        return dayCount;
	}
	
	/**
	 * 获取指定日期中某时某分的毫秒时间
	 * @param time
	 * @param hour
	 * @param minute
	 * @return
	 */
	public static long getExactyTime(long time, int hour, int minute){
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setTime(new Date(time));
		// Keeps the local calendar date of time and replaces its clock with hour:minute:00.000.
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime().getTime();
	}
	
	/**
	 * 
	 * <pre>
	 * 	 获取现在时间												
	 * </pre>
	 * 
	 * @return
	 */
	public static Date getCurrentTime() {
		return new Date();
	}
	
	/**
	 * 
	 * <pre>
	 * 获取当前毫秒时间
	 * </pre>
	 * 
	 */
	public static long getCurrentTimeInMillis(){
		return System.currentTimeMillis();
	}
	
	/**
	 * 毫秒时间转为秒级Unix时间戳
	 * @param systemTime
	 * @return
	 */
	public static long fixUnixTimestamp(long systemTime){
		// Integer division truncates, so 1,999 ms becomes 1.
		return systemTime / 1000;
	}
	
	public static String getCurYYYY_MM_DD() {
		// Builds a new formatter on every call instead of using the shared YYYY_MM_DD_FMT.
		SimpleDateFormat sDateFormat = new SimpleDateFormat(FMT_YYYY_MM_DD);
		return sDateFormat.format(new Date());
	}
	
	public static String getCurYYYY_MM_DD(long time) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(FMT_YYYY_MM_DD);
		return sDateFormat.format(new Date(time));
	}
	
	/**
	 * 根据时间戳获取星期
	 * @param serMill 时间戳
	 * @return	 周几 日期
	 */
	public static  String getWeekDate(String serMill) {
		
		// serMill is a decimal string of epoch seconds; non-numeric text makes Long.parseLong
		// throw NumberFormatException.
		String date = formatToYYYY_MM_DD(Long.parseLong(serMill) * 1000).trim();
		// Splitting "2013-09-01" gives {"2013", "09", "01"}, and the leading zeros are kept for
		// the output below.
		String[] d = date.split("-");
		// The Calendar starts at the current time, and only year, month and date are replaced
		// before the weekday is read.
		Calendar c = Calendar.getInstance(Locale.CHINA);
		// 日期转星期
		String weekDay = "";
		c.set(Calendar.YEAR, Integer.parseInt(d[0]));
		// Calendar months count from zero, so "09" becomes 8.
		c.set(Calendar.MONTH, Integer.parseInt(d[1]) - 1);
		c.set(Calendar.DATE, Integer.parseInt(d[2]));
		int wd = c.get(Calendar.DAY_OF_WEEK);
		switch (wd) {
		case Calendar.SUNDAY:
			weekDay = "周日";
			break;
		case Calendar.MONDAY:
			weekDay = "周一";
			break;
		case Calendar.TUESDAY:
			weekDay = "周二";
			break;
		case Calendar.WEDNESDAY:
			weekDay = "周三";
			break;
		case Calendar.THURSDAY:
			weekDay = "周四";
			break;
		case Calendar.FRIDAY:
			weekDay = "周五";
			break;
		case Calendar.SATURDAY:
			weekDay = "周六";
			break;
		default:
			break;
		}
		
		// A date equal to today's string gets the "今天" label in place of the weekday, e.g. "今天
		// 09月01日" rather than "周日 09月01日".
		if (TimeFormatUtil.getCurYYYY_MM_DD().equals(date)) {
			return "今天" + " " + d[1] + "月" + d[2] + "日";
		} else {
			
			return weekDay + " " + d[1] + "月" + d[2] + "日";
		}
	}
}
