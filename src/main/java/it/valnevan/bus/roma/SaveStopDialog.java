/*
 * Dialog fragment that asks whether to add a stop to the favorites, using a layout the caller
 * chooses, which must contain a dontAskAgain check box. newInstance packs the layout id and the
 * stop into the arguments so they survive re-creation. onAttach takes the host as the listener,
 * and each button reports the check box state to it, with the stop on yes.
 */
package it.valnevan.bus.roma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;

import it.valnevan.bus.roma.model.NamedItem;

/**
 * Asks whether to save the stop to the favorites. The layout's check box means "don't ask
 * again"; its state goes to the host, which must implement SaveStopDialogListener.
 */
public class SaveStopDialog extends DialogFragment {

    private SaveStopDialogListener listener;

    /**
     * Arguments are used instead of constructor parameters because the framework re-creates
     * fragments with the no-argument constructor and restores only their arguments.
     */
    public static SaveStopDialog newInstance(int layout, NamedItem stop) {
        SaveStopDialog frag = new SaveStopDialog();
        Bundle args = new Bundle();
        args.putInt("layout", layout);
        args.putParcelable("stop", stop);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails here at attach time with a clear
            // message, not at the first button press.
            listener = (SaveStopDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SaveStopDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NamedItem stop = getArguments().getParcelable("stop");
        // The parent is null because the AlertDialog supplies the container, so layout params on
        // the layout's root are not applied.
        View view = getActivity().getLayoutInflater().inflate(getArguments().getInt("layout"), null);
        // The chosen layout must define R.id.dontAskAgain; the box is read only when a button is
        // pressed.
        final CheckBox dontAskAgain = (CheckBox) view.findViewById(R.id.dontAskAgain);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.save_stop_dialog_title)
                .setView(view)
                .setPositiveButton(android.R.string.yes, (dialog, which) ->
                        listener.onSaveStopConfirmed(dontAskAgain.isChecked(), stop))
                .setNegativeButton(android.R.string.no, (dialog, which) ->
                        listener.onSaveStopDeclined(dontAskAgain.isChecked()))
                .create();
    }

    interface SaveStopDialogListener {
        void onSaveStopConfirmed(boolean shouldNotPromptAgain, NamedItem item);

        void onSaveStopDeclined(boolean shouldNotPromptAgain);
    }
}
