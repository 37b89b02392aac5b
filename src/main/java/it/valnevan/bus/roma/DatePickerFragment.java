/*
 * Shows a date-picker dialog and sends the chosen date straight to the hosting activity, which
 * must implement DatePickerDialog.OnDateSetListener. Callers build it with one of the newInstance
 * methods, either with no date or with a year, month and day in the argument bundle. onAttach
 * captures the listener, and onCreateDialog reads the bundle, so getArguments is non-null only
 * when newInstance was used.
 */
package it.valnevan.bus.roma;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
    private DatePickerDialog.OnDateSetListener dateSetListener;

    public static DatePickerFragment newInstance() {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Month is passed unchanged to DatePickerDialog, so it uses Calendar's zero-based months.
     */
    public static DatePickerFragment newInstance(int year, int month, int day) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("year", year);
        arguments.putInt("month", month);
        arguments.putInt("dayOfMonth", day);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            dateSetListener = (DatePickerDialog.OnDateSetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DatePickerDialog.OnDateSetListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        // Each missing key falls back to today's field on its own, so the empty bundle from
        // newInstance() opens on the current date.
        int year = getArguments().getInt("year", c.get(Calendar.YEAR));
        int month = getArguments().getInt("month", c.get(Calendar.MONTH));
        int dayOfMonth = getArguments().getInt("dayOfMonth", c.get(Calendar.DAY_OF_MONTH));

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), dateSetListener, year, month, dayOfMonth);
    }
}
