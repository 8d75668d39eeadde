package ca.evtara.wt.android.tunesappswidget.util;

import java.util.Date;

public class DateUtils {
    /**
     * A fresh current Date is passed on every call with the string.
     */
    public static Date parseDate(String dateAsString) {
        return new org.b.a(dateAsString)
                .a(new Date());
    }
}
