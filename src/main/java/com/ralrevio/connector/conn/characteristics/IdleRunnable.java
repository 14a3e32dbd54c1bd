/*
 * Runnable with an empty run method; running it has no effect.
 */
package com.ralrevio.connector.conn.characteristics;

class IdleRunnable implements Runnable {
	@Override
	public void run() {
	}
}
