/*
 * Shows a date picker that opens on the millisecond timestamp passed in the "date" argument, and
 * only allows days from a fixed lower bound up to today. The chosen day goes back to the target
 * fragment's onActivityResult as a long extra "date" with RESULT_OK, so the caller must set both
 * the arguments and a target fragment before showing it.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import st.brothas.mtgoxwidget.app.logger.Logger;

public class PortfolioDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private Logger logger = Logger.getInstance();


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        logger.info(getClass(), "onCreateDialog");
        // A missing "date" key reads as 0, which opens the picker at the epoch in local time.
        Long dateMillis = getArguments().getLong("date");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateMillis);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is the same convention DatePickerDialog uses, so no
        // adjustment is needed.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dp = new DatePickerDialog(getActivity(), this, year, month, day);
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        Date minDate = new Date();
        try {
            // The bound is parsed in the default time zone, so the minimum is local midnight of
            // that day.
            minDate = format.parse("01.01.2000");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The maximum is the current instant, so future days cannot be picked.
        dp.getDatePicker().setMaxDate(System.currentTimeMillis());
        dp.getDatePicker().setMinDate(minDate.getTime());
        return dp;

    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Only year, month and day are replaced, so the returned millis keep the current time of
        // day from getInstance.
        calendar.set(year, month, dayOfMonth);
        long inMillis = calendar.getTimeInMillis();
        Intent intent = new Intent();
        intent.putExtra("date", inMillis);
        // The request code comes from setTargetFragment, so the receiver can tell this result
        // apart from other dialogs.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }

}
