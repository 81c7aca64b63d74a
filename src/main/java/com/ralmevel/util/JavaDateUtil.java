/*
 * Static date and time helpers: format the current time or a given epoch-millisecond value, parse
 * strings into Date, and find the first or last day of a month. Each call builds its own
 * SimpleDateFormat, and the device's default time zone applies except where UTC is set explicitly.
 */
package com.ralmevel.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class JavaDateUtil {

	/**
	 * The pattern gives a 14-digit string of year to second, in the device time zone.
	 */
	public static String GetNowData(){
	    Calendar cal = Calendar.getInstance();
	    String df  = "yyyyMMddHHmmss" ;
	    SimpleDateFormat sdf = new SimpleDateFormat(df);
	    return sdf.format(cal.getTime());
	}
	
	
	/**
	 * Formats the current time; a trailing "SSSSSS" is replaced by a value taken from System.nanoTime().
	 */
	public static String GetNowDataFormat(String formats ){
		String df2  = ""; 
		String addStr="";
		if(formats.endsWith("SSSSSS") ){
			// These six digits are System.nanoTime() modulo one million, a sub-millisecond counter
			// value, not the fractional second of the wall-clock time.
			addStr= String.format("%06d", System.nanoTime()%1000000);
			// Everything before the first "SSSSSS" is kept as the pattern, so the formatted time
			// ends at whatever field precedes it.
			formats=formats.split("SSSSSS")[0];
		}
	    Calendar cal = Calendar.getInstance();
	    SimpleDateFormat sdf = new SimpleDateFormat(formats);
	    df2= sdf.format(cal.getTime())+addStr;
	    return df2;
	}
	
	/**
	 * Log timestamp: milliseconds plus three more digits from the nanosecond clock since class load.
	 */
	static long startNanoseconds =System.nanoTime(); 
	/**
	 * Tracing "HH:mm:ss.SSSSSS": the pattern becomes "HH:mm:ss.SSS" and prints milliseconds, then
	 * if 2,345,678 ns have passed since class load, dividing by 1000 gives 2345 and modulo 1000
	 * gives 345, which is appended as three extra digits.
	 */
	public static String getLogTime(String formats ){
		long Milliseconds =System.currentTimeMillis();
		if(formats.endsWith("SSSSSS")){
			formats=formats.replace("SSSSSS", "SSS");
		}
		 SimpleDateFormat sdf = new SimpleDateFormat(formats);
		 long endNanoseconds =System.nanoTime();
    	 long diffNanoseconds = (endNanoseconds - startNanoseconds)/1000;
    	 long diffNanosecondsF= (diffNanoseconds%1000);
	      return  sdf.format(Milliseconds)+String.format("%03d",diffNanosecondsF);
	    }
	
	/**
	 * Fields are not zero-padded, so 8:05:07 prints as 8:5:7; Calendar.MONTH is zero-based, hence
	 * the +1.
	 */
	public static String GetNowDataFormat(){
	    Calendar cal = Calendar.getInstance();
	    String df1   = cal.get(Calendar.YEAR)+"/"+(cal.get(Calendar.MONTH)+1)+"/"+cal.get(Calendar.DATE)+" "+
	    		cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND);
	    return df1 ;
	}
	
	public static String GetNowData_UTC(String fomats){
	    Calendar cal = Calendar.getInstance();
	    SimpleDateFormat sdf1 = new SimpleDateFormat(fomats);
	    // Setting UTC on the formatter, not on the calendar, is what makes the output UTC, since
	    // the Date itself has no zone.
	    sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
	    return sdf1.format(cal.getTime());
	}
	 
	 /**
	  * Epoch milliseconds do not depend on the calendar's time zone, so this is the same value as
	  * System.currentTimeMillis as text.
	  */
	 public static String GetNowDataForUTC(){
	     Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("UTC")); 
	     long UTCtime =  rightNow.getTimeInMillis();
	     return Long.toString(UTCtime);
	 }
	 
	 public static String long2DateStr(long datetime,String formats){
		    // Locale.TAIWAN affects only localized names in the pattern; the time zone stays the
		    // device default.
		    SimpleDateFormat format = new SimpleDateFormat(formats, Locale.TAIWAN);  
		    Date time= new Date(datetime);  
	        return format.format(time);  
	      } 

	public static String getTimestep(){
		long timestep=new Date().getTime();
		return String.valueOf(timestep);
	}	
	
	/**
	 * Returns null when parsing fails; the formatter is lenient by default, so out-of-range fields
	 * roll over instead of failing.
	 */
	public static Date StringToDate(String dateStr,String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Date date = null;
        try {
            date = formatter.parse(dateStr);
        } catch (ParseException e) {
        }
        return date;
    }

	/**
	 * i 0 gives the first day and 1 the last day of dateStr's month as "yyyy-MM-dd", and any other
	 * i gives null. A null or unparsable dateStr falls back to the current month, and February of
	 * a leap year gives day 29.
	 */
	public static String getFirstLastDate(String dateStr,int i) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		if (dateStr != null)
			try {
				cal.setTime(formatter.parse(dateStr));
			} catch (ParseException e) {
			}
		String strDate = null;
		if (i == 0)
			strDate = formatter.format(getFirstMonthDay(cal));
		if (i == 1)
			strDate = formatter.format(getLastMonthDay(cal));
		return strDate;
	}

	private static Date getFirstMonthDay(Calendar cal) {
			// The passed calendar is modified in place; for the Gregorian calendar the actual
			// minimum day is 1.
			cal.set(Calendar.DATE, cal.getActualMinimum(cal.DAY_OF_MONTH));
		return cal.getTime();
	}
	
	private static Date getLastMonthDay(Calendar cal) {
		// getActualMaximum accounts for the month's length and leap years, giving 28 to 31.
		cal.set(Calendar.DATE, cal.getActualMaximum(cal.DAY_OF_MONTH));
		return cal.getTime();
	}
	
	/**
	 * Formats the time as an ISO-8601 UTC string with milliseconds.
	 */
	public static String longToUTC(long datetime){
		Date date = new Date(datetime);
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// The literal 'Z' is correct only because the formatter's zone is set to UTC on the next
		// line.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf1.format(c.getTime());
	}
	 
	 
}
