package connection;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import logging.Logger2;

import discovery.ConnectionListener;

import sensor.SensorConnection;

import java.util.Collection;

/**
 * Base for one network stack. Each stack owns its own ConnectionManager and passes connection
 * events to its host, tagged with the stack.
 */
public abstract class Stack {

    private static final Logger2 LOG = new Logger2("Stack");

    public interface StackListener {
        public void onStateChanged(Stack stack, HardwareConnectorEnums.HardwareConnectorState state);

        public void onFirmwareUpdateRequired(Stack stack, SensorConnection sensorConnection, String deviceVersion, String newVersion);

        public void onDeviceConnected(Stack stack, SensorConnection sensorConnection);

        public void onDeviceDisconnected(Stack stack, SensorConnection sensorConnection);

        public void onDeviceConnecting(Stack stack, SensorConnection sensorConnection);

        public void onDeviceDisconnecting(Stack stack, SensorConnection sensorConnection);
    }

    @NonNull
    protected final Context context;

    @NonNull
    protected final StackListener listener;

    @NonNull
    protected final ConnectionManager connectionManager;

    /**
     * Adds Stack.this to each ConnectionManager event before handing it to the stack listener.
     */
    private final ConnectionManager.ConnectionListener connectionListener = new ConnectionManager.ConnectionListener() {

        @Override
        public void onDeviceConnected(SensorConnection sensorConnection) {
            LOG.debug("<< onDeviceConnected", sensorConnection);
            listener.onDeviceConnected(Stack.this, sensorConnection);
        }

        @Override
        public void onDeviceDisconnected(SensorConnection sensorConnection) {
            LOG.debug("<< onDeviceDisconnected", sensorConnection);
            listener.onDeviceDisconnected(Stack.this, sensorConnection);
        }

        @Override
        public void onDeviceConnecting(SensorConnection sensorConnection) {
            LOG.debug("<< onDeviceConnecting", sensorConnection);
            listener.onDeviceConnecting(Stack.this, sensorConnection);
        }

        @Override
        public void onDeviceDisconnecting(SensorConnection sensorConnection) {
            LOG.debug("<< onDeviceDisconnecting", sensorConnection);
            listener.onDeviceDisconnecting(Stack.this, sensorConnection);
        }

        @Override
        public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String deviceVersion, String newVersion) {
            LOG.debug("<< onFirmwareUpdateRequired", newVersion);
            listener.onFirmwareUpdateRequired(Stack.this, sensorConnection, deviceVersion, newVersion);
        }
    };

    /**
     * getState() runs from this constructor, so subclass implementations run before the subclass's
     * own fields are assigned.
     */
    public Stack(@NonNull Context context,
                  @NonNull StackListener listener) {
        this.context = context;
        this.listener = listener;

        // Must be assigned before the state report below, since subclass code reached from
        // getState() may use it.
        this.connectionManager = new ConnectionManager(context, connectionListener);

        // communicate current state back to host upon creation
        listener.onStateChanged(this, getState());
    }

    /**
     * Request a sensor connection. The first request for new connection params will create a SensorConnection,
     * subsequent requests will first search for an existing SensorConnection to satisfy the request and only create a new one if no pre-existing SensorConnection is found.
     * @param     params connection params containing information used to instantiate the appropriate SensorConnection class using the SensorConnectionFactory
     * @param     eventListener used to relay information about the current state of the connection.
     * @return    the SensorConnection object, either pre-existing or created by the request.
     */
    public SensorConnection requestSensorConnection(@NonNull ConnectionParams params, @NonNull SensorConnection.EventListener eventListener) {
        LOG.info("requestSensorConnection", params);
        // Connections are deduplicated per stack by params equality, within this stack's own
        // ConnectionManager.
        return connectionManager.requestSensorConnection(params, eventListener);
    }

    public abstract @NonNull HardwareConnectorEnums.HardwareConnectorState getState();

    public abstract @NonNull HardwareConnectorTypes.NetworkType getNetworkType();

    @NonNull
    public Collection<SensorConnection> getSensorConnections() {
        return connectionManager.getSensorConnections();
    }

    /**
     * True if any connection tracked by this stack is active, whatever its connected state.
     */
    @Deprecated
    public final boolean hasConnectedSensor() {
        return connectionManager.hasConnectedSensor();
    }

    /**
     * Indicates if the hardware required to communicate with this Stack is available on the host.
     */
    public abstract boolean isAvailable();

    /**
     * The listener here is the discovery ConnectionListener, a different type from
     * ConnectionManager.ConnectionListener.
     */
    public abstract @NonNull DiscoveryResult.DiscoveryResultCode discover(ConnectionListener listener);

    public abstract boolean isDiscovering();

    public abstract void stopDiscovery();

}
