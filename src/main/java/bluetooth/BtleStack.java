/*
 * Runs Bluetooth LE discovery on Android and reports found, updated and lost devices to a
 * ConnectionListener. discover starts startLeScan and creates a ResultDispatcher. scanCallback,
 * pollDiscovery and stopDiscovery only act while that dispatcher exists, and all of them share a
 * static DiscoveryState that they lock by synchronizing on it. A PeriodicTimer drives
 * pollDiscovery, which pauses and restarts the scan once per cycle and drops devices whose RSSI
 * sample is 10 seconds old or more. A broadcast receiver registered in the constructor stops
 * discovery and interrupts BTLE devices when Bluetooth starts turning off, and it forwards every
 * adapter state change to the stack listener.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.util.btle.BTLEChecker;
import com.ralrevio.connector.util.btle.BTLEScanRecord;

import debug.CalibrationStore;

import devices.factory.AbstractDevice;

import connection.Stack;

import discovery.ConnectionListener;

import logging.Logger2;

import sensor.SensorConnection;

import timer.PeriodicTimer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BtleStack extends Stack {
    private static final Logger2 LOG = new Logger2("BTLEStack");

    public BtleStack(Context context, Stack.StackListener listener) {
        super(context, listener);
        // From construction onward, every adapter on/off transition reaches stateReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.context.registerReceiver(stateReceiver, intentFilter);
    }
    
    /**
     * Maps the checker's four statuses onto three connector states. The two unsupported cases both
     * become HARDWARE_NOT_SUPPORTED, and any other constant throws.
     */
    @Override
    public HardwareConnectorEnums.HardwareConnectorState getState() {
        BTLEChecker.BTLEStatus status = BTLEChecker.getBtleStatus(context);
        switch (status) {
            case BTLE_ENABLED:
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
            case BTLE_NOT_ENABLED:
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_ENABLED;
            case BTLE_NOT_SUPPORTED:
            case BT_NOT_SUPPORTED:
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
            default:
                throw new AssertionError("Unexpected enum constant " + status);
        }
    }
    
    @Override
    public boolean isAvailable() {
        // Supported but disabled Bluetooth still counts as available, because only
        // HARDWARE_NOT_SUPPORTED makes this false.
        return getState() != HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
    }

    @Override
    public boolean isDiscovering() {
        // A non-null dispatcher is the one marker of an active discovery. discover sets it and
        // stopDiscovery clears it.
        synchronized (discoveryState) {
            return discoveryState.dispatcher != null;
        }
    }
    
    /**
     * Scans only when the hardware is ready and no dispatcher exists. Disabled or unsupported
     * hardware returns a matching result code without touching the adapter.
     */
    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public DiscoveryResult.DiscoveryResultCode discover(final ConnectionListener listener) {
        LOG.info("discoverDevices");
        HardwareConnectorEnums.HardwareConnectorState state = getState();
        LOG.logResult(state.ready(), "startDiscovery", state);
        switch (state) {
            case HARDWARE_READY: {
                synchronized (discoveryState) {
                    if (discoveryState.dispatcher != null) {
                        LOG.error("discoverDevices already discovering");
                        return DiscoveryResult.DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
                    }
                }
                
                // The dispatcher is created only after the scan starts. Any onLeScan call that
                // arrives before then finds no dispatcher, logs an error and is dropped.
                boolean started = getBluetoothAdapter().startLeScan(scanCallback);
                LOG.logResult(started, "discoverDevices startLeScan", started ? "OK" : "FAILED");
                if (started) {
                    synchronized (discoveryState) {
                        // Clearing the set under the same lock the scan callback takes means each
                        // discovery starts with no found devices. knownDevices keeps its contents.
                        discoveryState.discoveredDevices.clear();
                        discoveryState.dispatcher = new ResultDispatcher(listener);

                        // Attempt to catch existing connections
                        for (SensorConnection sensorConnection : getSensorConnections()) {
                            if (sensorConnection.isConnected()) {
                                com.ralrevio.connector.conn.connections.params.ConnectionParams connectionParams = sensorConnection.getParams();
                                discoveryState.dispatcher.onDeviceDiscovered(connectionParams);
                                // Recording the params makes a later advertisement from this
                                // device count as an update, not a new find. The cast assumes each
                                // connection on this stack carries BtleConnectionParams.
                                discoveryState.discoveredDevices.add((com.ralrevio.connector.conn.connections.params.BtleConnectionParams) connectionParams);
                            }
                        }
                    }
                    // Starts the periodic poll that cycles the scan and discards stale devices.
                    scanTimer.startDeferred();
                    return DiscoveryResult.DiscoveryResultCode.SUCCESS;
                } else {
                    return DiscoveryResult.DiscoveryResultCode.FAILED;
                }
            }
            case HARDWARE_NOT_ENABLED:
                return DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_ENABLED;
            case HARDWARE_NOT_SUPPORTED:
                return DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
            default:
                throw new AssertionError("startDiscovery unexpected enum constant " + state);
        }
    }

    /**
     * The dispatcher is cleared under the lock before the scan stops, so callbacks arriving in
     * between are ignored. stopLeScan runs only if a discovery was active, but the timer is
     * stopped in every case.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void stopDiscovery() {
        LOG.info("stopDiscovery");
        boolean stopped;

        synchronized (discoveryState) {
            stopped = discoveryState.dispatcher != null;
            discoveryState.dispatcher = null;
        }

        if (stopped) {
            try {
                // A failure to stop the scan is logged and swallowed, so the timer below still
                // stops.
                getBluetoothAdapter().stopLeScan(scanCallback);
            } catch (Exception e) {
                LOG.error("stopDiscovery", e.getMessage());
                e.printStackTrace();
            }
        } else {
            LOG.info("stopDiscovery already stopped");
        }

        scanTimer.stop();
    }

    /**
     * Calls interruptDiscovery(false) on each connection whose device is a BtleDevice and skips
     * every other device type.
     */
    public void resetSensorConnections() {
        // Notify all active BTLE devices.
        for (SensorConnection connection : getSensorConnections()) {
            AbstractDevice sensor = connection.getDevice();
            if (sensor instanceof com.ralrevio.connector.conn.devices.btle.BtleDevice) {
                ((com.ralrevio.connector.conn.devices.btle.BtleDevice) sensor).interruptDiscovery(false);
            }
        }
    }

    @Override
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return HardwareConnectorTypes.NetworkType.BTLE;
    }

    /**
     * Only STATE_TURNING_OFF triggers recovery: discovery stops and BTLE devices are interrupted
     * while the adapter shuts down. In all cases, the fresh getState result goes to the stack
     * listener.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra becomes BluetoothAdapter.ERROR, which falls to the default
                // branch and is only logged.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                LOG.debug("onReceive: " + state);
                boolean shouldBeAbleToRecover = false;
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // Falls through to the shared break. The other known states leave the flag
                        // false.
                        shouldBeAbleToRecover = true;
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_ON:
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    default:
                        LOG.error("onReceive UNKNOWN STATE", state);
                        break;
                }

                if (shouldBeAbleToRecover) {
                    BtleStack.this.stopDiscovery();
                    BtleStack.this.resetSensorConnections();
                }

                listener.onStateChanged(BtleStack.this, getState());
            }
        }
    };
    /**
     * Each tick polls discovery. Because pollDiscovery stops the scan at tick 9, restarts it at
     * tick 10 and resets the count, each cycle is about ten ticks with roughly one tick of
     * silence.
     */
    private final PeriodicTimer scanTimer = new PeriodicTimer(500) {
        @Override
        protected void onTick() {
            pollDiscovery();
        }
    };
    /**
     * Ignores advertisements whose scan record yields no sensor type, before taking the lock.
     * Otherwise it matches the device against the found set: a match gets its RSSI refreshed and
     * an update event, and no match creates new params that are recorded and reported as found.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            final HardwareConnectorTypes.SensorType sensorType = BTLEScanRecord.getSensorType(scanRecord);

            if (sensorType == null) return;

            synchronized (discoveryState) {
                if (discoveryState.dispatcher == null) {
                    LOG.error("onLeScan not discovering");
                    return;
                }

                // Locate an existing match for this device.
                com.ralrevio.connector.conn.connections.params.BtleConnectionParams existingParams = null;
                for (com.ralrevio.connector.conn.connections.params.BtleConnectionParams params : discoveryState.discoveredDevices) {
                    // Linear search over the found set, matching addresses without regard to
                    // letter case.
                    if (device.getAddress().equalsIgnoreCase(params.getDevice().getAddress())) {
                        existingParams = params;
                        break;
                    }
                }

                if (existingParams != null) {
                    LOG.verbose("onLeScan device already found", existingParams);
                    // onDeviceUpdated reads the RSSI only when its posted runnable runs, so the
                    // listener sees whatever value the params hold at that moment.
                    existingParams.setRssi(rssi);
                    discoveryState.dispatcher.onDeviceUpdated(existingParams);
                } else {
                    com.ralrevio.connector.conn.connections.params.BtleConnectionParams params = new com.ralrevio.connector.conn.connections.params.BtleConnectionParams(device, sensorType);
                    params.setRssi(rssi);

                    LOG.info("onLeScan new device found", params);

                    // Notify our active discovery listeners
                    discoveryState.discoveredDevices.add(params);
                    discoveryState.dispatcher.onDeviceDiscovered(params);

                    // Register each device only once
                    if (!discoveryState.knownDevices.contains(params)) {
                        ProductType productType = params.getProductType();
                        CalibrationStore.register(context, productType);
                        discoveryState.knownDevices.add(params);
                    }
                }
            }
        }
    };

    /**
     * Ticks 9 and 10 pause and restart the scan. After that, every tick removes devices whose RSSI
     * sample is at least 10000 ms old, sets their RSSI to 0 and sends onDeviceLost. For example, a
     * device last sampled 10.2 s ago is removed at the next tick and is reported as newly found if
     * it is scanned again.
     */
    private void pollDiscovery() {
        if (!isDiscovering()) {
            LOG.error("onDiscoveryPoll unexpected poll while NOT discovering");
            return;
        }

        long tickCount = scanTimer.getTickCount();
        if (tickCount == 9) {
            LOG.verbose("onDiscoveryPoll discovery sleeping");
            try {
                getBluetoothAdapter().stopLeScan(scanCallback);
            } catch (Exception e) {
                LOG.error("onDiscoveryPoll stopLeScan", e.getMessage());
                e.printStackTrace();
            }
        } else if (tickCount == 10) {
            synchronized (discoveryState) {
                // Checked under the lock, so the scan is not restarted after stopDiscovery has
                // cleared the dispatcher.
                if (discoveryState.dispatcher == null) return;
                boolean started = getBluetoothAdapter().startLeScan(scanCallback);
                LOG.logResultVerbose(started, "onDiscoveryPoll discovery active", started ? "OK" : "FAILED");
                // Resetting the count makes the stop and restart cycle repeat for the whole
                // discovery.
                scanTimer.resetTickCount();
            }
        }

        synchronized (discoveryState) {
            if (discoveryState.dispatcher == null) return;
            // Discard anything stale.
            List<com.ralrevio.connector.conn.connections.params.ConnectionParams> lostList = new ArrayList<com.ralrevio.connector.conn.connections.params.ConnectionParams>();
            for (com.ralrevio.connector.conn.connections.params.BtleConnectionParams params : discoveryState.discoveredDevices) {
                if (params.getRssiSample().getAgeMillis() >= 10000L) {
                    params.setRssi(0);
                    lostList.add(params);
                }
            }

            for (com.ralrevio.connector.conn.connections.params.ConnectionParams params : lostList) {
                LOG.warning("onDiscoveryPoll discovered device lost", params);
                discoveryState.discoveredDevices.remove(params);
                discoveryState.dispatcher.onDeviceLost(params);
            }
        }
    }

    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter();
    }

    /**
     * Every field is read and written only while synchronized on the single shared instance.
     */
    private static class DiscoveryState {
        ResultDispatcher dispatcher;

        // Currently discovered devices
        Set<com.ralrevio.connector.conn.connections.params.BtleConnectionParams> discoveredDevices = new HashSet<com.ralrevio.connector.conn.connections.params.BtleConnectionParams>();

        // Devices seen at any time, kept across discoveries
        Set<com.ralrevio.connector.conn.connections.params.BtleConnectionParams> knownDevices = new HashSet<com.ralrevio.connector.conn.connections.params.BtleConnectionParams>();
    }

    /**
     * Static, so every BtleStack in the process shares one dispatcher and one pair of device sets.
     * While one instance is discovering, another instance's discover returns
     * DISCOVERY_ALREADY_IN_PROGRESS.
     */
    private static final DiscoveryState discoveryState = new DiscoveryState();

    /**
     * Moves listener callbacks off the scan and timer threads by posting each event to a Handler.
     * The no-argument Handler binds to the looper of the thread that calls discover, and the
     * params are captured by reference.
     */
    private class ResultDispatcher {
        private final Handler handler = new Handler();
        private final ConnectionListener listener;

        public ResultDispatcher(ConnectionListener listener) {
            this.listener = listener;
        }

        public void onDeviceDiscovered(final com.ralrevio.connector.conn.connections.params.ConnectionParams params) {
            // A null params fails immediately here, on the calling thread, not later inside the
            // posted runnable.
            if (params == null) throw new IllegalArgumentException();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ResultDispatcher.this.listener.onConnectionFound(params);
                }
            });
        }

        public void onDeviceUpdated(final com.ralrevio.connector.conn.connections.params.BtleConnectionParams params) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ResultDispatcher.this.listener.onRssiChanged(params, params.getRssiSample().getRssi());
                }
            });
        }

        public void onDeviceLost(final com.ralrevio.connector.conn.connections.params.ConnectionParams params) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ResultDispatcher.this.listener.onConnectionLost(params);
                }
            });
        }
    }
}
