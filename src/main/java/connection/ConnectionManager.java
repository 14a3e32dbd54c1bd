/*
 * Keeps the set of live sensor connections for its owner. It creates each one through
 * SensorConnectionFactory once per equal ConnectionParams and returns the existing one on later
 * requests. Every connection is built with the internal connectionListener, which passes state
 * events on to the outer ConnectionListener. That listener also drops the connection from the set
 * when it starts or finishes disconnecting, or when its connection closes. All access to the set
 * locks the holder object, and readers work on a snapshot copy taken under that lock.
 */
package connection;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import logging.Logger2;

import sensor.SensorConnection;
import sensor.SensorConnectionFactory;

import com.ralrevio.connector.conn.connections.params.ConnectionParams;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ConnectionManager {

    private static final Logger2 LOG = new Logger2("ConnectionManager");

    private final Context context;

    @NonNull
    private final ConnectionListener listener;

    @NonNull
    private final SensorConnectionSet connections = new SensorConnectionSet();

    /**
     * Handed to every connection made in requestSensorConnection. On disconnect events the removal
     * runs before forwarding. So if the outer listener calls requestSensorConnection with the same
     * params from inside onDeviceDisconnected, the lookup misses and it gets a new connection, not
     * the closing one.
     */
    private final SensorConnection.ConnectionListener connectionListener = new SensorConnection.ConnectionListener() {
        @Override
        public void onDeviceConnected(SensorConnection sensorConnection) {
            LOG.debug("<< onDeviceConnected", sensorConnection);
            listener.onDeviceConnected(sensorConnection);
        }

        @Override
        public void onDeviceDisconnected(SensorConnection sensorConnection) {
            LOG.debug("<< onDeviceDisconnected", sensorConnection);

            removeSensorConnection(sensorConnection);

            listener.onDeviceDisconnected(sensorConnection);
        }

        @Override
        public void onDeviceConnecting(SensorConnection sensorConnection) {
            LOG.debug("<< onDeviceConnecting", sensorConnection);
            listener.onDeviceConnecting(sensorConnection);
        }

        @Override
        public void onDeviceDisconnecting(SensorConnection sensorConnection) {
            LOG.debug("<< onDeviceDisconnecting", sensorConnection);

            // A disconnecting event followed by a disconnected event removes the connection twice.
            // The first call removes it; the second finds nothing and only logs at info level.
            removeSensorConnection(sensorConnection);

            listener.onDeviceDisconnecting(sensorConnection);
        }

        @Override
        public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String deviceVersion, String newVersion) {
            LOG.debug("<< onFirmwareUpdateRequired", deviceVersion, newVersion);
            listener.onFirmwareUpdateRequired(sensorConnection, deviceVersion, newVersion);
        }

        // Only removes the connection and forwards nothing, since the outer ConnectionListener has
        // no matching callback.
        @Override
        public void onConnectionClosed(SensorConnection sensorConnection) {
            LOG.debug("<< onDeviceDisconnectRequested", sensorConnection);
            removeSensorConnection(sensorConnection);
        }
    };

    /**
     * Its instance is the lock object for every read and write of the set. Membership follows
     * SensorConnection's equals and hashCode.
     */
    private static class SensorConnectionSet {

        final Set<SensorConnection> sensors = new HashSet<>();
    }

    /**
     * Interface providing a means to notify the Host of connection state changes
     */
    public interface ConnectionListener {

        void onDeviceConnected(SensorConnection sensorConnection);

        void onDeviceDisconnected(SensorConnection sensorConnection);

        void onDeviceConnecting(SensorConnection sensorConnection);

        void onDeviceDisconnecting(SensorConnection sensorConnection);

        void onFirmwareUpdateRequired(SensorConnection sensorConnection, String deviceVersion, String newVersion);

    }

    public ConnectionManager(Context context, @NonNull ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * HashSet.remove returns false when the connection is absent. That case is logged, not treated
     * as an error, so repeated removal is harmless.
     */
    private void removeSensorConnection(SensorConnection sensorConnection) {
        LOG.debug("removeSensorConnection", sensorConnection);
        synchronized (connections) {
            if (connections.sensors.remove(sensorConnection)) {
                LOG.verbose(Integer.toString(connections.sensors.size()));
            } else {
                LOG.info("removeSensorConnection SensorConnection already removed", sensorConnection);
            }
        }
    }
    /**
     * The copy is made under the lock, so callers can iterate afterwards without holding it, and
     * concurrent adds or removals cannot disturb their loop.
     */
    private @NonNull Collection<SensorConnection> copySensorConnections() {
        synchronized (connections) {
            return new HashSet<>(connections.sensors);
        }
    }

    /**
     * Scans a snapshot and compares params with equals. It returns null when the set is empty or
     * nothing matches.
     */
    public @Nullable SensorConnection findSensorConnection(@NonNull ConnectionParams params) {
        for (SensorConnection sensorConnection : copySensorConnections()) {
            if (sensorConnection.getParams().equals(params)) {
                return sensorConnection;
            }
        }
        return null;
    }

    /**
     * True once any connection reports isActive; false for an empty set.
     */
    public boolean hasConnectedSensor() {
        for (SensorConnection sensorConnection : copySensorConnections()) {
            if (sensorConnection.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Request a sensor connection. The first request for new connection params will create a SensorConnection,
     * subsequent requests will first search for an existing SensorConnection to satisfy the request and only create a new one if no pre-existing SensorConnection is found.
     * @param     params connection params containing information used to instantiate the appropriate SensorConnection class using the SensorConnectionFactory
     * @param     eventListener used to relay information about the current state of the connection.
     * @return    the SensorConnection object, either pre-existing or created by the request.
     */
    public SensorConnection requestSensorConnection(@NonNull ConnectionParams params,
                                                    @NonNull SensorConnection.EventListener eventListener) {
        LOG.info("requestSensorConnection", params);

        // The lock is held across lookup and creation, so two threads asking for equal params
        // cannot both create a connection. The nested lock taken in copySensorConnections
        // re-enters the same monitor, which Java allows.
        synchronized (connections) {

            SensorConnection sensorConnection = findSensorConnection(params);

            if (sensorConnection == null) {
                LOG.info("requestSensorConnection not found, creating");
                SensorConnection newSensorConnection =
                    SensorConnectionFactory.create(context, params, connectionListener, eventListener);
                connections.sensors.add(newSensorConnection);
                LOG.verbose(Integer.toString(connections.sensors.size()));
                return newSensorConnection;
            } else {
                LOG.info("requestSensorConnection already exists", sensorConnection);
                return sensorConnection;
            }

        }
    }

    /**
     * Returns a fresh copy, so changes to it never reach the manager's own set.
     */
    @NonNull
    public Collection<SensorConnection> getSensorConnections() {
        return copySensorConnections();
    }

}
