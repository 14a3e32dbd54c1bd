package com.ralrevio.connector.capabilities;

import app.wahoo.listeners.WheelListener;

/**
 * Crank revolutions: cumulative revolutions and cadence reach the listeners as CrankRevsData. Listeners are called on the helper's handler thread.
 */
public interface CrankRevs extends Capability {

    void addListener(WheelListener listener);

    void removeListener(WheelListener listener);
}
