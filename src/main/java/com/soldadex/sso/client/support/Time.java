/*
 * Builds TimePoint values from the current moment, a Calendar, a Date, epoch milliseconds or a
 * pattern-parsed string; each overload converts to a Date and ends in when(Date).
 */
package com.soldadex.sso.client.support;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间相关类
 */
public class Time {
    public static TimePoint now() {
        return when(new Date());
    }
    public static TimePoint when(Calendar calendar) {
        return when(calendar.getTime());
    }
    public static TimePoint when(Date date) {
        return new TimePoint(date);
    }
    public static TimePoint when(long date) {
        return when(new Date(date));
    }
    public static TimePoint when(String pattern,String dateStr){
        try {
            DateFormat dateFormat= DateFormatPoll.INSTANCE.getDateFormat(pattern);
            return when(dateFormat.parse(dateStr));
        }catch(ParseException e){
            throw new RuntimeException(e);
        }

    }
}
