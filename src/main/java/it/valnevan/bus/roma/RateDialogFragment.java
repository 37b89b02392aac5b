/*
 * Asks the user whether to rate the app and reports the choice to the host through
 * RateDialogListener. The positive button means rate now, the negative button rate later, and the
 * neutral button never ask again. Each button dismisses the dialog before calling the listener.
 */
package it.valnevan.bus.roma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class RateDialogFragment extends DialogFragment {
    private RateDialogListener listener;

    public RateDialogFragment() {
    }

    public static RateDialogFragment newInstance() {
        return new RateDialogFragment();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host does not have to implement the listener; without it the buttons only dismiss
        // the dialog.
        try {
            listener = (RateDialogListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.rate_dialog_message)
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onRateLater();
                    }
                })
                .setPositiveButton(R.string.reviewMenuString, (dialog, id) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onRateNow();
                    }
                })
                .setNeutralButton(R.string.dont_ask, (dialog, id) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onRateNever();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    interface RateDialogListener {

        void onRateLater();

        void onRateNow();

        void onRateNever();
    }
}
