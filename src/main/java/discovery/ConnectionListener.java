package discovery;

import com.ralrevio.connector.conn.connections.params.ConnectionParams;

/**
 * Receives the results of a discovery run: devices found, their signal updates, and devices no
 * longer seen.
 */
public interface ConnectionListener {

    void onConnectionFound(ConnectionParams connectionParams);

    void onConnectionLost(ConnectionParams connectionParams);

    void onRssiChanged(ConnectionParams connectionParams, int rssi);
}
