package it.valnevan.bus.roma;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;

import java.util.Calendar;

public class TimePickerFragment extends android.support.v4.a.h {
	private TimePickerDialog.OnTimeSetListener timeSetListener;

	/**
	 * The keys written here must match the keys read when the dialog is built. Missing values fall
	 * back to the current time and the system 24-hour setting.
	 */
	public static TimePickerFragment newInstance(int hour, int minute,
			boolean is24HourView) {
		TimePickerFragment frag = new TimePickerFragment();
		Bundle args = new Bundle();
		args.putInt("hour", hour);
		args.putInt("minutes", minute);
		args.putBoolean("24HoursView", is24HourView);
		frag.g(args);
		return frag;
	}

	@Override
	public void a(Context activity) {
		super.a(activity);
		try {
			timeSetListener = (TimePickerDialog.OnTimeSetListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement TimePickerDialog.OnTimeSetListener");
		}
	}

	@Override
	public Dialog c(Bundle savedInstanceState) {
		// Use the current time as the default values for the picker
		final Calendar c = Calendar.getInstance();
		final int hour = i().getInt("hour", c.get(Calendar.HOUR_OF_DAY));
		final int minute = i().getInt("minutes", c.get(Calendar.MINUTE));
		final boolean is24HourView = i().getBoolean("24HoursView",
				DateFormat.is24HourFormat(m()));
		// Create a new instance of TimePickerDialog and return it
		return new TimePickerDialog(m(), timeSetListener, hour, minute,
				is24HourView);
	}
}
