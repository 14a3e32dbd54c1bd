/*
 * Lets the user pick one data formatter from a fixed list for a slot named by an id. newInstance
 * puts the id, an optional listener tag and the current formatter's ordinal into the arguments.
 * onCreateDialog lists the formatter labels and checks the current one. A tap reports the chosen
 * formatter and the id to a tagged fragment or to the activity, then closes the dialog.
 */
package com.evdetor.mobile.dialog_fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evdetor.mobile.core.metrics.formatter.DataFormatter;

import nl.snp.mobile.R;

public class DataFormatterDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Read from the arguments in onCreateDialog, so it is set before any tap reaches onClick.
     */
    private int id;

    public interface DataFormatterListener {
        public void onFormatterSelected(DataFormatter formatter, int id);
    }

    /**
     * The display order; the which index in onClick points into this array, so only formatters
     * listed here can be chosen.
     */
    private static final DataFormatter[] formatters = new DataFormatter[]{
            DataFormatter.Speed,
            DataFormatter.AverageSpeed,
            DataFormatter.TotalAverageSpeed,
            DataFormatter.Distance,
            DataFormatter.EleGain,
            DataFormatter.Elevation,
            DataFormatter.EleLoss,
            DataFormatter.MovingTime,
            DataFormatter.Duration,
            DataFormatter.ETE,
            DataFormatter.ETA12,
            DataFormatter.ETA24,
            DataFormatter.MovingPace,
            DataFormatter.Pace,
            DataFormatter.HR,
            DataFormatter.AverageHR,
            DataFormatter.Cadence,
            DataFormatter.AverageCadence,
            DataFormatter.Power,
            DataFormatter.AverageWatts,
            DataFormatter.Temperature,
            DataFormatter.DistanceRemaining,
            DataFormatter.DistanceUntilCue,
            DataFormatter.BearingToCue,
            DataFormatter.VAM,
            DataFormatter.Time12,
            DataFormatter.Time24,
            DataFormatter.Heading,
            DataFormatter.BatteryPct
    };

    public static DataFormatterDialogFragment newInstance(DataFormatter format, int id, String listener) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("listener", listener);
        // Stored as the enum ordinal and matched against each listed formatter's ordinal in
        // onCreateDialog.
        args.putInt("type", format.ordinal());
        DataFormatterDialogFragment dff = new DataFormatterDialogFragment();
        dff.setArguments(args);
        return dff;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        int type = args.getInt("type");
        // Stays -1 if the current formatter is not in the array, and then no row is checked.
        int select = -1;
        id = args.getInt("id");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_type);

        CharSequence[] list = new CharSequence[formatters.length];

        for (int i = 0; i < formatters.length; i++) {
            list[i] = formatters[i].getLabel();
        }

        for (int i = 0; i < formatters.length; i++) {
            if (formatters[i].ordinal() == type) {
                select = i;
                break;
            }
        }

        // With single-choice items, a tap calls onClick with the row index as which.
        builder.setSingleChoiceItems(list, select, this);

        return builder.create();
    }

    public void onClick(DialogInterface dialog, int which) {
        String listenerTag = getArguments().getString("listener");
        DataFormatterListener listener = null;

        Fragment frag;

        // A tagged fragment that implements the interface wins. Otherwise getActivity() is used if it
        // implements it, and with neither, the choice is dropped.
        if (listenerTag != null) {
            // The tag is looked up in the manager that holds this dialog.
            frag = getParentFragmentManager().findFragmentByTag(listenerTag);

            if (frag instanceof DataFormatterListener) {
                listener = (DataFormatterListener) frag;
            }
        }

        if (listener == null && getActivity() instanceof DataFormatterListener) {
            listener = (DataFormatterListener) getActivity();
        }

        if (listener != null) {
            listener.onFormatterSelected(formatters[which], id);
        }

        dismiss();
    }
}
