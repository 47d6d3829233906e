/*
 * Opens a date picker set to today and passes the chosen date, with the fragment's "alarm"
 * argument, to SideMenuActivity.showTimePickerDialog for the time step.
 */
package widgets;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

import gr.calteto.jazzfm.SideMenuActivity;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        // month is zero-based as DatePicker supplies it (January is 0) and is passed on unchanged;
        // the "alarm" argument must have been set by the caller.
        SideMenuActivity.showTimePickerDialog(view, day, month, year, getArguments().getString("alarm"));
    }
}
