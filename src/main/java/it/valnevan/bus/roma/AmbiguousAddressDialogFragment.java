/*
 * Shows a list of candidate addresses and passes the one the user taps to the host activity, which
 * must implement AmbiguousAddressListener. The int id given to newInstance decides how the choice
 * is reported: 1 reports it as the destination and 0 as the origin. Cancelling is forwarded to the
 * host only when it also implements DialogInterface.OnCancelListener.
 */
package it.valnevan.bus.roma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AmbiguousAddressDialogFragment extends DialogFragment {
    private AmbiguousAddressListener listener;
    private DialogInterface.OnCancelListener cancelListener = null;

    interface AmbiguousAddressListener {
        void onToAddressSelected(String address);
        void onFromAddressSelected(String address);
    }

    /**
     * All inputs go into the arguments bundle so they survive fragment recreation; onCreateDialog
     * reads them back from there instead of from fields.
     */
    public static AmbiguousAddressDialogFragment newInstance(int id, String title, CharSequence[] addresses) {
        AmbiguousAddressDialogFragment frag = new AmbiguousAddressDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        args.putCharSequenceArray("addresses", addresses);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Optional: a host that is not an OnCancelListener leaves cancelListener null, and
        // onCancel then forwards nothing.
        try {
            cancelListener = (DialogInterface.OnCancelListener) activity;
        }
        catch(ClassCastException e) {

        }
        // Required: a host without this interface makes attach fail with a ClassCastException
        // whose message names the host.
        try {
            listener = (AmbiguousAddressListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AmbiguousAddressListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CharSequence[] addresses = getArguments().getCharSequenceArray("addresses");
        String title = getArguments().getString("title");
        final int id = getArguments().getInt("id");
        // A checked item of -1 means no address starts selected. Tapping one dismisses the dialog
        // before calling the listener, and an id other than 0 or 1 just closes it without a
        // callback.
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(addresses, -1, (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    if (id == 1) {
                        listener.onToAddressSelected(addresses[which].toString());
                    } else if (id == 0) {
                        listener.onFromAddressSelected(addresses[which].toString());
                    }
                })
                .setTitle(title)
                .create();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Null when the host does not listen for cancels.
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }
}
