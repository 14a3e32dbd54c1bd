/*
 * Power-cycles the device's Bluetooth adapter. toggle() disables the adapter and registers a
 * receiver for adapter state broadcasts. When STATE_OFF arrives, the receiver waits toggleDelayMs
 * on the handler and then re-enables the adapter; STATE_ON ends the cycle by clearing the flag and
 * unregistering the receiver. The toggling flag, read and written under the toggleState lock,
 * stops a second cycle from starting while one is running, and toggleDelayed() defers toggle()
 * through the same handler.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.annotation.NonNull;

import logging.Logger2;

public class BluetoothToggler {

    /**
     * Holds the in-progress flag; the single instance is also the lock for every read and write of
     * that flag.
     */
    private class ToggleState {
        boolean toggling;
    }

    @NonNull
    private final ToggleState toggleState = new ToggleState();

    @NonNull
    private final Handler handler = new Handler();

    @NonNull
    private final Logger2 logger;

    @NonNull
    private Context context;

    private final int toggleDelayMs;

    /**
     * Registered only for the length of one toggle cycle, from just before disable() until
     * STATE_ON or a failed enable().
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // wait a bit and try calling enable again.
                        logger.info("onReceive STATE_OFF");
                        // The re-enable runs on the handler's thread after toggleDelayMs, not
                        // inside the broadcast callback.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothManager btManager = (BluetoothManager)BluetoothToggler.this.context
                                        .getSystemService(Context.BLUETOOTH_SERVICE);
                                final BluetoothAdapter btAdapter = btManager.getAdapter();
                                // If something else already turned the adapter back on, this only
                                // logs; the flag then stays set until a STATE_ON broadcast reaches
                                // this receiver.
                                if (!btAdapter.isEnabled()) {
                                    if (btAdapter.enable()) {
                                        logger.info("enabling bluetooth");
                                    } else {
                                        logger.error("btAdapter.enable() return false");
                                        // A refused enable() ends the cycle here: clearing the
                                        // flag and unregistering lets a later toggle() start
                                        // again.
                                        synchronized (toggleState) {
                                            toggleState.toggling = false;
                                        }
                                        unregisterStateReceiver();
                                    }
                                } else {
                                    logger.error("Unexpected state after STATE_OFF delay");
                                }
                            }
                        }, toggleDelayMs);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        logger.info("onReceive STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        logger.info("onReceive STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        logger.info("onReceive STATE_ON");
                        // Reaching ON completes the cycle, so the guard is released and no further
                        // state broadcasts are handled.
                        synchronized (toggleState) {
                            toggleState.toggling = false;
                        }
                        unregisterStateReceiver();
                        break;
                    default:
                        // The ERROR default passed to getIntExtra, used when the extra is absent,
                        // lands here.
                        logger.error("onReceive UNKNWON_STATE", state);
                        break;
                }
            }
        }
    };

    public BluetoothToggler(@NonNull Context context, int delayMs) {
        this(context, delayMs, "BTLEToggler");
    }

    /**
     * delayMs is the wait between the OFF broadcast and the enable() call, and name becomes the
     * logger tag.
     */
    public BluetoothToggler(@NonNull Context context, int delayMs, @NonNull String name) {
        this.context = context;
        this.toggleDelayMs = delayMs;
        this.logger = new Logger2(name);
    }

    private void registerStateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, intentFilter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * swallowing it lets every end-of-cycle path call this without tracking registration.
     */
    private void unregisterStateReceiver() {
        try {
            context.unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException e) {
            // ignore
        }

    }

    /**
     * The boolean result of toggle() is discarded, so a refused deferred toggle shows only in the
     * log.
     */
    public void toggleDelayed(int delayMs) {
        logger.info("toggle delay", delayMs);

        handler.postDelayed(new Runnable() {
            public void run() {
                toggle();
            }
        }, delayMs);
    }

    /**
     * Turns Bluetooth off; the state receiver turns it back on after the toggle delay.
     */
    public boolean toggle() {
        logger.info("toggle");

        // The check and the start share one lock, so two concurrent callers cannot both begin a
        // cycle.
        synchronized (toggleState) {
            if (toggleState.toggling) {
                logger.error("toggle called whilst already toggling");
                return false;
            }

            BluetoothManager btManager = (BluetoothManager)context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter btAdapter = btManager.getAdapter();

            // With the adapter already off there is nothing to cycle, so no receiver is
            // registered.
            if (!btAdapter.isEnabled()) {
                logger.error("toggle called whilst BT is off");
                return false;
            }

            // Registered before disable() so the TURNING_OFF and OFF broadcasts cannot be missed.
            registerStateReceiver();

            if (btAdapter.disable()) {
                logger.info("toggle disabling bluetooth");
                // The flag is set only once disable() has been accepted; the failure branch below
                // undoes the registration instead.
                toggleState.toggling = true;
                return true;
            } else {
                logger.error("toggle btAdapter.disable() returned false");
                unregisterStateReceiver();
                return false;
            }
        }
    }

}
