/*
 * Wraps a device built by DeviceFactory and turns its callbacks into notifications for one
 * ConnectionListener and a set of EventListeners. The device's callbacks map to connection states.
 * A private state holder, starting at DISCONNECTED, lets a state reach listeners only when it
 * differs from the last one. Errors, capability reports and firmware info pass through without
 * that check. Queries such as getState, getName and getCapability go straight to the device, not
 * to the holder.
 */
package sensor;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;

import debug.CalibrationStore;
import devices.factory.AbstractDevice;
import devices.factory.AbstractDevice.DeviceListener;
import devices.factory.DeviceFactory;
import logging.Logger2;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A sensor connection is the programmatic interface to interact with a device created by the DeviceFactory.
 * 
 */
public final class SensorConnection {

    /**
     * Each instance has its own logger, tagged with the device name from the connection
     * parameters.
     */
    private final Logger2 log;

    public interface ConnectionListener {
        /** @see DeviceListener#onReady(AbstractDevice) */
        void onDeviceConnecting(SensorConnection deviceConnection);

        /** @see DeviceListener#onConnected(AbstractDevice) */
        void onDeviceConnected(SensorConnection deviceConnection);

        /** @see DeviceListener#onDisconnected(AbstractDevice) */
        void onDeviceDisconnecting(SensorConnection deviceConnection);

        /** @see DeviceListener#onStateChanged(AbstractDevice) */
        void onDeviceDisconnected(SensorConnection deviceConnection);

        /**
         * Reached from onInfoUpdated on every call, with no deduplication.
         */
        void onFirmwareUpdateRequired(SensorConnection deviceConnection, String firmwareVersion, String latestVersion);

        /** Called by disconnect() after the device was closed. */
        void onConnectionClosed(SensorConnection deviceConnection);
    }

    public interface EventListener {
        /** @see DeviceListener#onCapabilityDetected(AbstractDevice, CapabilityType) */
        void onCapabilityDetected(SensorConnection deviceConnection, CapabilityType capabilityType);

        /** @see DeviceListener#onStateChanged(AbstractDevice) */
        void onStateChanged(SensorConnection deviceConnection, SensorConnectionState newState);

        /**
         * An error occurred with the SensorConnection.
         */
        void onError(SensorConnection deviceConnection, SensorConnectionError error);
    }

    /**
     * Only remembers the last state pushed to listeners and serves as the lock for that check; it
     * never feeds getState.
     */
    private static class ConnectionStateHolder {
        SensorConnectionState connectionState;

        ConnectionStateHolder() {
            connectionState = SensorConnectionState.DISCONNECTED;
        }
    }

    private final AbstractDevice device;
    private final ConnectionStateHolder state;
    /**
     * The copy-on-write set lets listeners be added or removed while a callback iterates, and
     * ignores a second add of the same listener.
     */
    private final CopyOnWriteArraySet<EventListener> listeners;
    /**
     * Disconnect and the state callbacks call this without a null check, so it must not be null.
     */
    private final ConnectionListener listener;
    private final Context context;

    /**
     * Sets up state, listeners and the ConnectionListener before handing deviceCallback to
     * DeviceFactory.create, so callbacks arriving from then on find them set. deviceCallback is a
     * field initializer and is already assigned when the constructor body runs.
     */
    public SensorConnection(Context context, ConnectionParams connectionParams, ConnectionListener listener, EventListener connectionListener) {

        this.log = new Logger2("SensorConnection " + connectionParams.getDeviceName());

        this.state = new ConnectionStateHolder();
        this.listeners = new CopyOnWriteArraySet<EventListener>();
        this.listener = listener;
        this.context = context;

        // A null EventListener is skipped rather than added to the set.
        if (connectionListener != null) {
            addListener(connectionListener);
        }

        this.device = DeviceFactory.create(context, connectionParams, deviceCallback);
    }

    /**
     * Closes the device and notifies the ConnectionListener through onConnectionClosed.
     */
    public void disconnect() {
        log.info("disconnect");
        // onConnectionClosed follows close directly, whatever disconnect callbacks the device
        // sends.
        device.close();
        listener.onConnectionClosed(this);
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public ConnectionParams getParams() {
        return device.getConnectionParams();
    }

    /**
     * Reads the device's own state, which can differ from the last state delivered to listeners.
     */
    public SensorConnectionState getState() {
        return device.getConnectionState();
    }

    /**
     * Use this to get an User Friendly name.
     * 
     * @return the user friendly nick name of the device.
     */
    public String getName() {
        return device.getName();
    }

    /**
     * The type of Device this connection models.
     * 
     * @return enumerated ProductType
     */
    public ProductType getProductType() {
        return device.getProductType();
    }

    /**
     * @return true if the underlying device reports itself as connected.
     */
    public boolean isActive() {
        // Asks the device directly, while isConnected compares getState with CONNECTED.
        return device.isConnected();
    }

    /**
     * @return true if the SensorConnection is connected
     */
    public boolean isConnected() {
        return getState() == SensorConnectionState.CONNECTED;
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        return new StringBuilder("SensorConnection").append(" [name=").append(getName()).append("]").toString();
    }

    /**
     * This calls the listener in the User Application when events happens around the device for
     * which it should notify the applications implementation.
     */
    private final DeviceListener deviceCallback = new DeviceListener() {

        /**
         * Internal state transition check and update. The state will only be pushed
         * down to the users application once
         * 
         * @return true if the state was updated
         */
        private boolean updateState(SensorConnectionState newState) {
            log.debug("setConnectionState", newState);

            boolean stateUpdated = false;

            // Compare and set happen under one lock, so if two threads report CONNECTED together,
            // only one returns true and listeners hear it once; a repeat of the current state also
            // returns false.
            synchronized (state) {
                if (state.connectionState != newState) {
                    state.connectionState = newState;
                    stateUpdated = true;
                }
            }

            return stateUpdated;
        }

        @Override
        public void onReady(AbstractDevice device) {

            log.debug("<< onDeviceConnecting");

            // EventListeners hear the change before the ConnectionListener does.
            if (updateState(SensorConnectionState.CONNECTING)) {
                for (EventListener l : listeners) {
                    l.onStateChanged(SensorConnection.this, SensorConnectionState.CONNECTING);
                }

                listener.onDeviceConnecting(SensorConnection.this);
            }
        }

        @Override
        public void onConnected(AbstractDevice device) {

            log.debug("<< onDeviceConnected");

            if (updateState(SensorConnectionState.CONNECTED)) {
                for (EventListener l : listeners) {
                    l.onStateChanged(SensorConnection.this, SensorConnectionState.CONNECTED);
                }

                listener.onDeviceConnected(SensorConnection.this);
            }
        }

        @Override
        public void onDisconnected(AbstractDevice device) {

            log.debug("<< onDeviceDisconnecting");

            // onDisconnected maps to DISCONNECTING, not DISCONNECTED; the DISCONNECTED state comes
            // from onStateChanged.
            if (updateState(SensorConnectionState.DISCONNECTING)) {
                for (EventListener l : listeners) {
                    l.onStateChanged(SensorConnection.this, SensorConnectionState.DISCONNECTING);
                }

                listener.onDeviceDisconnecting(SensorConnection.this);
            }
        }

        @Override
        public void onStateChanged(AbstractDevice device) {

            // Any onStateChanged from the device counts as a move to DISCONNECTED.
            log.debug("<< onDeviceDisconnected");

            if (updateState(SensorConnectionState.DISCONNECTED)) {
                for (EventListener l : listeners) {
                    l.onStateChanged(SensorConnection.this, SensorConnectionState.DISCONNECTED);
                }

                listener.onDeviceDisconnected(SensorConnection.this);
            }

        }

        @Override
        public void onError(AbstractDevice device, SensorConnectionError error) {

            // Errors are not deduplicated: each one goes to every EventListener and then to
            // CalibrationStore.
            log.warn("<< onDeviceError", error);

            for (EventListener l : listeners) {
                l.onError(SensorConnection.this, error);
            }

            // Uses the outer connection's context and product type to record the error.
            CalibrationStore.reportError(getContext(), getProductType(), error);
        }

        @Override
        public void onCapabilityDetected(AbstractDevice device, CapabilityType capabilityType) {
            log.debug("<< onNewCapabilityDetected", capabilityType);

            for (EventListener l : listeners) {
                l.onCapabilityDetected(SensorConnection.this, capabilityType);
            }

            // Checked after the listeners are notified; a capability the parameters do not list is
            // only logged, not rejected.
            if (!getParams().supportsCapability(capabilityType)) {
                log.warn("onNewCapabilityDetected", capabilityType, "unexpected for", getProductType());
            }
        }

        @Override
        public void onInfoUpdated(AbstractDevice device, String firmwareVersion, String latestVersion) {
            log.debug("<< onFirmwareUpdateRequired", firmwareVersion, latestVersion);
            listener.onFirmwareUpdateRequired(SensorConnection.this, firmwareVersion, latestVersion);
        }

    };

    public Context getContext() {
        return context;
    }

    public Capability getCapability(CapabilityType capabilityType) {
        return device.getCapability(capabilityType);
    }

    public AbstractDevice getDevice() {
        // Exposes the wrapped device itself, so callers can act on it without going through this
        // connection's state tracking.
        return device;
    }
}
