/*
 * A Runnable whose run method returns at once without doing anything.
 */
package com.ralrevio.connector.conn.characteristics;

class NoOpRunnable implements Runnable {
    NoOpRunnable() {
    }

    @Override
    public void run() {
    }
}
