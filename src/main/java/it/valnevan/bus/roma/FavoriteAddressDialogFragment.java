/*
 * Lets the user pick a home or a work address from a two-row list dialog and reports the choice to
 * the hosting activity through FavoriteAddressListener, along with an id the caller chose.
 * newInstance packs both AddressOption parcels and the id into the arguments, and onAttach
 * requires the host to implement the listener. onCreateDialog turns each option into a map for a
 * SimpleAdapter. Picking a row with no saved address opens SettingsActivity instead of reporting a
 * value.
 */
package it.valnevan.bus.roma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavoriteAddressDialogFragment extends DialogFragment {

    private FavoriteAddressListener favoriteListener;

    public static FavoriteAddressDialogFragment newInstance(int id, RoutePlannerActivity.AddressOption home,
                                                            RoutePlannerActivity.AddressOption work) {
        FavoriteAddressDialogFragment fragment = new FavoriteAddressDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("home", home);
        arguments.putParcelable("work", work);
        // The id is not read here; it is handed back unchanged in onAddressSelected so the host
        // can tell which field asked.
        arguments.putInt("id", id);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            favoriteListener = (FavoriteAddressListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FavoriteAddressListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RoutePlannerActivity.AddressOption home = getArguments().getParcelable("home");
        RoutePlannerActivity.AddressOption work = getArguments().getParcelable("work");
        int id = getArguments().getInt("id");

        // Row 0 is always home and row 1 always work; the adapter shows each map's "type" and
        // "value" keys as the two text lines.
        List<Map<String, String>> data = new ArrayList<>(2);
        data.add(0, home.toMap());
        data.add(1, work.toMap());
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), data,
                android.R.layout.simple_list_item_2, new String[]{"type", "value"},
                new int[]{android.R.id.text1, android.R.id.text2});

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_pick_address)
                .setAdapter(adapter, (dialog, which) -> {
                    Map<String, String> row = (Map<String, String>) adapter.getItem(which);
                    String value = row.get("value");
                    // hasValue is stored as text, so a missing key or any string other than "true"
                    // (case ignored) counts as no address.
                    boolean hasValue = Boolean.parseBoolean(row.get("hasValue"));
                    if (!hasValue) {
                        startActivity(new Intent(getActivity(), SettingsActivity.class));
                    } else {
                        if (favoriteListener != null) {
                            favoriteListener.onAddressSelected(id, value);
                        }
                    }
                });
        return builder.create();
    }


    interface FavoriteAddressListener {
        void onAddressSelected(int id, String address);
    }
}
