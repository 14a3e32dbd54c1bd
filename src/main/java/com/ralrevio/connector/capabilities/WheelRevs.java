package com.ralrevio.connector.capabilities;

import app.wahoo.listeners.CrankListener;

/**
 * Wheel revolutions: cumulative revolutions and wheel rpm reach the listeners as WheelData. Listeners are called on the helper's handler thread.
 */
public interface WheelRevs extends Capability {

    void addListener(CrankListener listener);

    void removeListener(CrankListener listener);
}
