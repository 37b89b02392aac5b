/*
 * Shows an error message whose OK button dismisses the dialog and then calls onFinish on the
 * hosting activity, which must implement FinishListener. The message comes from the bundle that
 * newInstance builds, and the title and cancelable flag are also read from the arguments.
 */
package it.valnevan.bus.roma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

public class FinishDialogFragment extends DialogFragment {

    private FinishListener finishListener;

    public static FinishDialogFragment newInstance(String error) {
        Bundle bundle = new Bundle();
        bundle.putString("error", error);
        return withArgs(bundle);
    }

    private static FinishDialogFragment withArgs(Bundle bundle) {
        FinishDialogFragment fragment = new FinishDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            finishListener = (FinishListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FinishListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String error = getArguments().getString("error");
        String title = getArguments().getString("title");
        // newInstance stores no "cancelable" key, so this is false and a touch outside the dialog
        // does not close it.
        boolean cancellable = getArguments().getBoolean("cancelable", false);

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(error)
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                    // The listener runs after the dismiss on each OK press; onAttach guarantees it
                    // is non-null here.
                    dialog1.dismiss();
                    finishListener.onFinish();
                })
                .setCancelable(cancellable)
                .create();
        dialog.setCanceledOnTouchOutside(cancellable);
        if (!TextUtils.isEmpty(title)) dialog.setTitle(title);
        return dialog;
    }

    interface FinishListener {
        void onFinish();
    }
}
