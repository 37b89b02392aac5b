/*
 * Dialog fragment that shows a TimePickerDialog and delivers the chosen time to its host activity.
 * newInstance packs hour, minute and 24-hour mode into the arguments. onAttach takes the host as
 * the listener, and onCreateDialog builds the dialog from those values.
 */
package it.valnevan.bus.roma;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;

import java.util.Calendar;

public class TimePickerFragment extends android.support.v4.app.DialogFragment {
	private TimePickerDialog.OnTimeSetListener timeSetListener;

	public static TimePickerFragment newInstance(int hour, int minute,
			boolean is24HourView) {
		TimePickerFragment frag = new TimePickerFragment();
		Bundle args = new Bundle();
		args.putInt("hour", hour);
		args.putInt("minutes", minute);
		args.putBoolean("24HoursView", is24HourView);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			// The host must implement OnTimeSetListener; otherwise attaching fails with a message
			// naming the host.
			timeSetListener = (TimePickerDialog.OnTimeSetListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement TimePickerDialog.OnTimeSetListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current time as the default values for the picker
		final Calendar c = Calendar.getInstance();
		// The current time and the device's 24-hour setting are used only when a key is absent.
		// newInstance always sets all three, so the keys here must match the ones it writes.
		final int hour = getArguments().getInt("hour", c.get(Calendar.HOUR_OF_DAY));
		final int minute = getArguments().getInt("minutes", c.get(Calendar.MINUTE));
		final boolean is24HourView = getArguments().getBoolean("24HoursView",
				DateFormat.is24HourFormat(getActivity()));
		// Create a new instance of TimePickerDialog and return it
		return new TimePickerDialog(getActivity(), timeSetListener, hour, minute,
				is24HourView);
	}
}
