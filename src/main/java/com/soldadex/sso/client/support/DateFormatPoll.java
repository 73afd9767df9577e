/*
 * Hands out SimpleDateFormat objects by pattern string through the shared singleton INSTANCE,
 * first looking for one held in a map.
 */
package com.soldadex.sso.client.support;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 日期格式池
 */
public class DateFormatPoll {

    public static final DateFormatPoll INSTANCE = new DateFormatPoll();

    private Map<String, DateFormat> dateFormatMap = new HashMap<String, DateFormat>();

    /**
     * 根据指定日期格式化字符串获取DateFormat对象
     *
     * @param dateFormatString
     * @return
     */
    public DateFormat getDateFormat(String dateFormatString) {
        DateFormat dateFormat = dateFormatMap.get(dateFormatString);
        if (null == dateFormat) {
            // A pattern absent from the map yields a new SimpleDateFormat on each call.
            dateFormat = new SimpleDateFormat(dateFormatString);
        }
        return dateFormat;
    }
}
