/*
 * Shows an alert with an optional title, message and positive and negative buttons, taken from
 * resource ids or strings, and forwards button taps and dismissal to a listener. onCreate copies
 * the arguments into fields, and onCreateDialog builds the alert from them; when a resource id and
 * a string are both set, the resource id wins. The listener is looked up again on every event: a
 * fragment found by tag if there is one, else the activity if it implements the interface. The
 * fragment is the platform DialogFragment, while the builder is the appcompat one.
 */
package com.evdetor.mobile.dialog_fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class GenericAlertDialogFragment extends android.app.DialogFragment implements DialogInterface.OnClickListener {

    /**
     * -1 means unset, and any value of 0 or more is treated as a resource id. Arguments from
     * newInstance always hold all four int keys, so for those arguments the resource fields win
     * over any text.
     */
    private int messageRes = -1;
    private String messageText = null;
    private int titleRes = -1;
    private String titleText = null;
    private int negativeRes = -1;
    private String negativeText = null;
    private int positiveRes = -1;
    private String positiveText = null;

    public interface AlertDialogListener {
        void onPositive(GenericAlertDialogFragment fragment);

        void onNegative(GenericAlertDialogFragment fragment);

        void onDismissed(GenericAlertDialogFragment fragment);
    }

    private String listenerTag;

    private AlertDialogListener getListener() {
        AlertDialogListener frag = null;

        if (listenerTag != null && getFragmentManager() != null) {
            // The tagged fragment is cast without a type check, so it must implement
            // AlertDialogListener.
            frag = (AlertDialogListener) getFragmentManager().findFragmentByTag(listenerTag);
        }

        if (frag == null && getActivity() instanceof AlertDialogListener) {
            frag = (AlertDialogListener) getActivity();
        }

        return frag;
    }

    public static GenericAlertDialogFragment newInstance(int title, int message, int pos, int neg, String listener) {
        GenericAlertDialogFragment gadf = new GenericAlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putInt("pos", pos);
        args.putInt("neg", neg);
        args.putString("listener", listener);
        gadf.setArguments(args);
        return gadf;
    }

    public void onClick(DialogInterface dialog, int which) {
        AlertDialogListener listener = getListener();

        if (listener != null) {
            // Only the positive and negative buttons are forwarded; any other which value is
            // ignored.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    listener.onPositive(this);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    listener.onNegative(this);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args.containsKey("message")) {
            messageRes = args.getInt("message");
        }

        if (args.containsKey("title")) {
            titleRes = args.getInt("title");
        }

        if (args.containsKey("pos")) {
            positiveRes = args.getInt("pos");
        }

        if (args.containsKey("neg")) {
            negativeRes = args.getInt("neg");
        }

        if (args.containsKey("strMessage")) {
            messageText = args.getString("strMessage");
        }

        if (args.containsKey("strTitle")) {
            titleText = args.getString("strTitle");
        }

        if (args.containsKey("strPos")) {
            positiveText = args.getString("strPos");
        }

        if (args.containsKey("strNeg")) {
            negativeText = args.getString("strNeg");
        }

        // Null when no tag was given, which makes getListener use the activity.
        listenerTag = args.getString("listener");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (messageRes > -1) {
            builder.setMessage(messageRes);
        } else if (messageText != null) {
            builder.setMessage(messageText);
        }

        if (titleRes > -1) {
            builder.setTitle(titleRes);
        } else if (titleText != null) {
            builder.setTitle(titleText);
        }

        if (negativeRes > -1) {
            builder.setNegativeButton(negativeRes, this);
        } else if (negativeText != null) {
            builder.setNegativeButton(negativeText, this);
        }

        if (positiveRes > -1) {
            builder.setPositiveButton(positiveRes, this);
        } else if (positiveText != null) {
            builder.setPositiveButton(positiveText, this);
        }

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AlertDialogListener listener = getListener();

        if (listener != null) {
            listener.onDismissed(this);
        }

        super.onDismiss(dialog);
    }
}
