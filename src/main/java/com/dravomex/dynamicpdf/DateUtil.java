package com.dravomex.dynamicpdf;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /** Formats a date as W3C date-time, e.g. 2024-05-01T13:45:00+02:00. */
    public static String w3cDate(Date date) {
        String s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(date);
        return s.substring(0, s.length() - 2) + ':' + s.substring(s.length() - 2);
    }
}
