package com.ralrevio.connector.capabilities;

import app.wahoo.listeners.ConnectionListener;

/**
 * Heart rate: every accepted beat rate reaches the listeners as HeartrateData. Listeners are called on the helper's handler thread.
 */
public interface Heartrate extends Capability {

    void addListener(ConnectionListener listener);

    void removeListener(ConnectionListener listener);
}
