/*
 * Single callback, onConnectionEvent, that receives each HeartrateData object passed to it.
 */
package app.wahoo.listeners;

public interface ConnectionListener {
	public void onConnectionEvent(com.ralrevio.connector.capabilities.HeartrateData data);
}
