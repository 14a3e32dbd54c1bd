/*
 * Base for operations aimed at one BTLECharacteristic. It holds an attempt counter and a
 * last-attempt time, which recordAttempt updates under a lock and the getters read under the same
 * lock. Subclasses report their kind through getCommandType. Equality is by concrete class and
 * characteristic, and the characteristic in turn compares by UUID.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Base class for all BTLE Commands
 */
public abstract class BTLECommand {

    public static enum CommandType {
        READ, SET_INDIC, SET_NOTIF, WRITE
    }

    private static class CommandStats {
        int attemptCount = 0;

        long lastAttemptMillis;
    }

    private final BTLECharacteristic characteristic;

    private final CommandStats stats = new CommandStats();

    public BTLECommand(BTLECharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public int getAttemptCount() {
        synchronized (stats) {
            return stats.attemptCount;
        }
    }

    /**
     * Before the first recordAttempt, lastAttemptMillis is 0, so this returns the whole current
     * epoch time rather than a short interval.
     */
    public long getTimeSinceLastAttempt() {
        synchronized (stats) {
            return System.currentTimeMillis() - stats.lastAttemptMillis;
        }
    }

    /**
     * Two commands of the same class on characteristics with the same UUID are equal here,
     * whatever other state they hold.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        BTLECommand other = (BTLECommand) obj;

        if (characteristic == null) {
            if (other.characteristic != null)
                return false;
        } else if (!characteristic.equals(other.characteristic))
            return false;

        return true;
    }

    /**
     * Updates both fields in one locked step, so a reader never sees the new count paired with the
     * old time.
     */
    public void recordAttempt() {
        synchronized (stats) {
            stats.lastAttemptMillis = System.currentTimeMillis();
            stats.attemptCount++;
        }
    }

    public BTLECharacteristic getCharacteristic() {
        return characteristic;
    }

    public abstract CommandType getCommandType();

    public BluetoothGattCharacteristic getBluetoothCharacteristic() {
        return characteristic.getGattCharacteristic();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((characteristic == null) ? 0 : characteristic.hashCode());
        return result;
    }

}
