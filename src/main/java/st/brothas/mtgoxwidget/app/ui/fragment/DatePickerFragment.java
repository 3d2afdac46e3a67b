/*
 * Shows a date picker dialog whose first day comes from a millisecond time stored in the fragment
 * arguments. The host activity receives the chosen date as the listener while the fragment is
 * attached.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
    public static final String TIME = "time_key";

	private DatePickerDialog.OnDateSetListener mDateSetListener;
	private Long time;


	public static DatePickerFragment newInstance() {
		return newInstance(System.currentTimeMillis());
	}

	public static DatePickerFragment newInstance(Long time) {
		Bundle args = new Bundle();
		// A null time falls back to the current moment, so onCreateDialog always finds a value
		// under TIME.
		args.putLong(TIME, time == null ? System.currentTimeMillis() : time);
		DatePickerFragment alertDialogFragment = new DatePickerFragment();
		alertDialogFragment.setArguments(args);
		return alertDialogFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		time = getArguments().getLong(TIME);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
		// The calendar uses the default time zone, and Calendar.MONTH is zero-based, as
		// DatePickerDialog expects.
		return new DatePickerDialog(getActivity(), mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The host activity must implement OnDateSetListener, otherwise this cast throws
		// ClassCastException.
		mDateSetListener = (DatePickerDialog.OnDateSetListener) getActivity();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mDateSetListener = null;
	}
}
