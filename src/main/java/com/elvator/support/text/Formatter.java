package com.elvator.support.text;

import java.util.Calendar;

/**
 * Text for values the app speaks.
 */
public class Formatter {
    /** A date as it is read out, for example "2015年3月8日". */
    public static String formatDate(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日";
    }
}
