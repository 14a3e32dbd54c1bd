/*
 * Builds an alert that matches the Bluetooth state: "unavailable" with one button when there is no
 * default adapter, "disabled" with yes/no when it is off, and null when it is on, so callers must
 * check for null before showing it.
 */
package com.evdetor.mobile.dialog_fragment;

import android.bluetooth.BluetoothAdapter;

import nl.snp.mobile.R;

public class BluetoothStatusDialogFragment extends SimpleAlertDialogFragment {
    public static SimpleAlertDialogFragment create() {

        SimpleAlertDialogFragment fragment = null;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            // The positive label is null, so OK is the only button and it is given as the negative
            // one.
            fragment = newFromResources(
                    R.string.bluetooth_unavailable,
                    R.string.bluetooth_unavailable_long,
                    null,
                    android.R.string.ok);
        } else if (!adapter.isEnabled()) {
            fragment = newFromResources(
                    R.string.bluetooth_disabled,
                    R.string.bluetooth_disabled_long,
                    android.R.string.yes,
                    android.R.string.no
            );
        }

        return fragment;
    }
}
