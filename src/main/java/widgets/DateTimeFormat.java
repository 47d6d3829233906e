/*
 * Formats dates for display in the device language, with the time following the device's 12- or
 * 24-hour setting.
 */
package widgets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import gr.calteto.jazzfm.App;

public class DateTimeFormat {

    public static String parseDate(Date date, boolean withDayName) {
        // With withDayName true the full weekday name comes first, followed by the same day, month
        // and year.
        String pattern = withDayName ? "EEEE, dd MMM yyyy" : "dd MMM yyyy";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String parseTime(Date date) {
        String pattern = android.text.format.DateFormat.is24HourFormat(App.getContext()) ? "HH:mm" : "hh:mm aa";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
