/*
 * Treats the string as a Quartz cron expression and returns the next time it fires after the
 * current moment; an invalid expression throws ParseException.
 */
package ca.evtara.wt.android.tunesappswidget.util;

import org.quartz.CronExpression;

import java.text.ParseException;
import java.util.Date;

public class DateUtils {
    public static Date parseDate(String dateAsString) throws ParseException {
        return new CronExpression(dateAsString)
                .getNextValidTimeAfter(new Date());
    }
}
