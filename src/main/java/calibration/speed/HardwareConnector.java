/*
 * Routes connection requests by network type: BTLE params go to the BtleStack, all others to a
 * ConnectionManager, and discovery runs on the BtleStack alone. Both are created with this object
 * as their listener, so stack callbacks arrive through the Stack.StackListener methods, which drop
 * the stack argument and forward to the ConnectionManager.ConnectionListener methods. Those pass
 * connect, disconnect and firmware events to the HardwareListener, while connecting and
 * disconnecting are only logged; state changes go out tagged with the reporting stack's network
 * type.
 */
package calibration.speed;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import bluetooth.BtleStack;
import connection.ConnectionManager;
import connection.Stack;
import discovery.ConnectionListener;
import logging.Logger2;
import sensor.SensorConnection;

/**
 * The connector hub. BTLE connections and discovery go through the BtleStack; connections on
 * networks without a stack (ANT, SIM) are made by a ConnectionManager of its own. Every event is
 * passed on to the HardwareListener.
 */
public class HardwareConnector implements Stack.StackListener, ConnectionManager.ConnectionListener {

    private static final Logger2 LOG = new Logger2("HardwareConnector");

    private final HardwareListener listener;

    private final ConnectionManager connectionManager;

    private final BtleStack btleStack;

    public HardwareConnector(@NonNull Context context, @NonNull HardwareListener listener) {
        this.listener = listener;
        this.connectionManager = new ConnectionManager(context, this);
        this.btleStack = new BtleStack(context, this);
    }

    /**
     * Returns the connection for these params, creating it on first request.
     */
    public SensorConnection requestSensorConnection(@NonNull ConnectionParams params,
                                                    @NonNull SensorConnection.EventListener eventListener) {
        LOG.info("requestSensorConnection", params);
        // Every non-BTLE network type falls through to the ConnectionManager, which shares this
        // connector as its listener.
        if (params.getNetworkType() == HardwareConnectorTypes.NetworkType.BTLE) {
            return btleStack.requestSensorConnection(params, eventListener);
        }
        return connectionManager.requestSensorConnection(params, eventListener);
    }

    public DiscoveryResult.DiscoveryResultCode startDiscovery(@NonNull ConnectionListener discoveryListener) {
        LOG.info("startDiscovery");
        // Only the BtleStack discovers; its DiscoveryResultCode is returned unchanged.
        return btleStack.discover(discoveryListener);
    }

    public void stopDiscovery() {
        LOG.info("stopDiscovery");
        btleStack.stopDiscovery();
    }

    public void stopDiscoveryByType(HardwareConnectorTypes.NetworkType networkType) {
        LOG.info("stopDiscoveryByType", networkType);
        // A request for any other network type does nothing, since only the BtleStack scans.
        if (networkType == btleStack.getNetworkType()) {
            btleStack.stopDiscovery();
        }
    }

    public boolean isDiscovering() {
        return btleStack.isDiscovering();
    }

    public boolean isBtleEnabled() {
        // True when the BTLE stack's state reports ready; the ConnectionManager's networks are not
        // considered.
        return btleStack.getState().ready();
    }

    // ----- Stack.StackListener ----------------------------------------------------------

    @Override
    public void onStateChanged(Stack stack, HardwareConnectorEnums.HardwareConnectorState state) {
        LOG.debug("<< onStateChanged", stack.getNetworkType(), state);
        // Tags the state with the reporting stack's network type before passing it up.
        listener.onHardwareStateChanged(stack.getNetworkType(), state);
    }

    @Override
    public void onFirmwareUpdateRequired(Stack stack, SensorConnection sensorConnection, String deviceVersion, String newVersion) {
        // Delegates to the three-argument overload below, the same handler the ConnectionManager
        // calls.
        onFirmwareUpdateRequired(sensorConnection, deviceVersion, newVersion);
    }

    @Override
    public void onDeviceConnected(Stack stack, SensorConnection sensorConnection) {
        onDeviceConnected(sensorConnection);
    }

    @Override
    public void onDeviceDisconnected(Stack stack, SensorConnection sensorConnection) {
        onDeviceDisconnected(sensorConnection);
    }

    @Override
    public void onDeviceConnecting(Stack stack, SensorConnection sensorConnection) {
        // Like the manager's, a connecting event from the stack ends in the log only.
        onDeviceConnecting(sensorConnection);
    }

    @Override
    public void onDeviceDisconnecting(Stack stack, SensorConnection sensorConnection) {
        onDeviceDisconnecting(sensorConnection);
    }

    // ----- ConnectionManager.ConnectionListener ------------------------------------------

    @Override
    public void onDeviceConnected(SensorConnection sensorConnection) {
        // Reached from the manager directly and from the stack through the overloads above.
        listener.onDeviceConnected(sensorConnection);
    }

    @Override
    public void onDeviceDisconnected(SensorConnection sensorConnection) {
        listener.onDeviceDisconnected(sensorConnection);
    }

    @Override
    public void onDeviceConnecting(SensorConnection sensorConnection) {
        // Not forwarded: HardwareListener has no connecting callback, so this is only logged.
        LOG.debug("<< onDeviceConnecting", sensorConnection);
    }

    @Override
    public void onDeviceDisconnecting(SensorConnection sensorConnection) {
        // Likewise only logged; the HardwareListener has no disconnecting callback.
        LOG.debug("<< onDeviceDisconnecting", sensorConnection);
    }

    @Override
    public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String deviceVersion, String newVersion) {
        listener.onFirmwareUpdateRequired(sensorConnection, deviceVersion, newVersion);
    }
}
