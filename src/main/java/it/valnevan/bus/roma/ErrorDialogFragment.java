/*
 * Shows a plain alert with an error message and an optional title, both read from the argument
 * bundle that newInstance builds. If the hosting context implements
 * DialogInterface.OnCancelListener, cancelling the dialog is passed on to it; otherwise cancelling
 * only dismisses the dialog.
 */
package it.valnevan.bus.roma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

public class ErrorDialogFragment extends DialogFragment {
    private DialogInterface.OnCancelListener cancelListener = null;

    public static ErrorDialogFragment newInstance(String title, String error) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("error", error);
        return withArgs(bundle);
    }

    private static ErrorDialogFragment withArgs(Bundle bundle) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            cancelListener = (DialogInterface.OnCancelListener) context;
        } catch (ClassCastException ignored) {
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String error = getArguments().getString("error");
        String title = getArguments().getString("title");

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(error)
                .create();
        // A null or empty title leaves the dialog without title text.
        if (!TextUtils.isEmpty(title)) dialog.setTitle(title);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) cancelListener.onCancel(dialog);
    }
}
