package com.ralrevio.connector.capabilities;

import app.wahoo.listeners.CalorieListener;

/**
 * Cycling power: instantaneous and average power reach the listeners as BikePowerData. Listeners are called on the helper's handler thread.
 */
public interface BikePower extends Capability {

    void addListener(CalorieListener listener);

    void removeListener(CalorieListener listener);
}
