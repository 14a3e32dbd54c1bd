/*
 * Single callback that reports the previous and current connection states together.
 */
package app.wahoo.listeners;

import com.ralrevio.connector.capabilities.Connection;

public interface ConnectionStateListener {
	void onConnectionStateChanged(Connection.State prev, Connection.State curr);
}
