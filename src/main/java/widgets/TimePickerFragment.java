/*
 * Second step after the date picker: the dialog starts at the current time in the device's hour
 * format. The chosen time is combined with the year, month and day arguments, formatted for
 * display, and stored in AlarmFragment as the wake-up or sleep alarm, chosen by the "alarm"
 * argument.
 */
package widgets;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

import gr.calteto.jazzfm.fragment.AlarmFragment;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        return new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getActivity()));
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Bundle args = getArguments();
        Calendar c = Calendar.getInstance();
        // month is zero-based, as it came from the date picker; seconds and milliseconds are
        // cleared so the alarm falls exactly on the minute.
        c.set(args.getInt("year"), args.getInt("month"), args.getInt("day"), hourOfDay, minute, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A moment not in the future becomes 0 while the text still shows the chosen time; picking
        // 08:00 today at 09:00 stores time 0.
        long time = c.getTimeInMillis() > System.currentTimeMillis() ? c.getTimeInMillis() : 0;
        String text = DateTimeFormat.parseDate(c.getTime(), false) + " " + DateTimeFormat.parseTime(c.getTime());

        // Any "alarm" value other than "wakeup" or "sleep" stores nothing.
        if ("wakeup".equals(args.getString("alarm"))) {
            AlarmFragment.setWakeUpTime(time);
            AlarmFragment.setWakeUpText(text);
        } else if ("sleep".equals(args.getString("alarm"))) {
            AlarmFragment.setSleepTime(time);
            AlarmFragment.setSleepTimeText(text);
        }
    }
}
