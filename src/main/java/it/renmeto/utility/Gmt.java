/*
 * Shifts a Date by the default time zone's raw and daylight offsets at that instant. getGMTTime
 * subtracts them and getLocalTime adds them, so at a +1 hour offset 12:00 becomes 11:00 and back.
 */
package it.renmeto.utility;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Gmt {


    private Gmt() {
    }

    public static Date getGMTTime() {
    	return getGMTTime(new Date());
    }
    
    public static Date getGMTTime(Date gc) {
    	Calendar cal = new GregorianCalendar();
    	cal.setTime(gc);
    	
    	cal.add(Calendar.MILLISECOND, -(cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET)));
    	return cal.getTime();
    }
    
    public static Date getLocalTime(Date gc) {
    	Calendar cal = new GregorianCalendar();
    	cal.setTime(gc);
    	
    	cal.add(Calendar.MILLISECOND, cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET));
    	return cal.getTime();
    }
}
