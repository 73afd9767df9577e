/*
 * Wraps a date and formats it with a pattern, getting the formatter from DateFormatPoll.INSTANCE
 * for that pattern.
 */
package com.soldadex.sso.client.support;

import java.util.Date;

/**
 * 时间点
 */
public class TimePoint {
    private final Date date;

    public TimePoint(Date date) {
        this.date = date;
    }

    public String toString(String pattern) {
        return DateFormatPoll.INSTANCE.getDateFormat(pattern).format(date);
    }
}
