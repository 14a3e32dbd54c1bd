package com.evdetor.mobile.dialog_fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.evdetor.mobile.adapter.TrouteSortAdapter;
import com.evdetor.mobile.lib.database.TrouteFilterSpec;

import nl.snp.mobile.R;

/**
 * Lets the user toggle sort options of a filter spec in a list dialog. The spec comes from the
 * arguments the first time, from saved state after that, and is a new spec if neither has one. A
 * row tap replaces the spec with the adapter's toggle result, while button taps go to the parent
 * class.
 */
public class TrouteFilterSortDialogFragment extends NotifyingDialogFragment {
    /**
     * Holds the edited spec and is replaced on each row tap.
     */
    public TrouteFilterSpec filterSpec;
    private TrouteSortAdapter sortAdapter;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the edited spec, not the original argument, so onCreate restores the toggles.
        outState.putParcelable("spec", filterSpec);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_sort);

        sortAdapter = new TrouteSortAdapter(getActivity(), filterSpec);
        // Setting single-choice items with null and then an adapter shows the adapter's rows in
        // single-choice mode, with row 0 checked.
        builder.setSingleChoiceItems((CharSequence[]) null, 0, this);
        builder.setAdapter(sortAdapter, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        builder.setPositiveButton(android.R.string.ok, this);

        return builder.create();
    }

    public static TrouteFilterSortDialogFragment newInstance(TrouteFilterSpec spec, String listener) {
        TrouteFilterSortDialogFragment tfsdf = new TrouteFilterSortDialogFragment();

        Bundle args = new Bundle(1);
        args.putParcelable("spec", spec);
        args.putString("com.evdetor.mobile.dialog_fragment.LISTENER", listener);
        tfsdf.setArguments(args);

        return tfsdf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            filterSpec = getArguments().getParcelable("spec");
        } else {
            filterSpec = savedInstanceState.getParcelable("spec");
        }

        if (filterSpec == null) {
            filterSpec = new TrouteFilterSpec();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dialog button constants are negative and list positions are 0 or more, so this tells
        // button taps apart from row taps.
        if (which < 0) {
            super.onClick(dialog, which);
        } else {
            filterSpec = sortAdapter.toggleSort(which);
        }
    }
}
