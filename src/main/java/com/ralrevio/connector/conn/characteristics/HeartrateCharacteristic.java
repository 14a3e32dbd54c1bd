/*
 * Converts heart-rate packets into HeartrateData and posts it to connection listeners on the
 * handler thread. Each reading in range feeds an Integrator that tracks the last rate, average
 * rate, accumulated events and elapsed time. The first accepted reading creates the integrator and
 * registers the Heartrate capability.
 */
package com.ralrevio.connector.conn.characteristics;

import app.wahoo.listeners.ConnectionListener;
import logging.Logger2;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.HeartrateData;
import com.ralrevio.connector.packets.HeartRatePacket;
import com.ralrevio.connector.packets.Packet;

import app.units.Duration;
import app.units.RatePerSecond;
import app.units.Timestamp;

import java.util.concurrent.CopyOnWriteArraySet;

public class HeartrateCharacteristic extends CharacteristicHelper implements com.ralrevio.connector.capabilities.Heartrate {

	private static final Logger2 LOG = new Logger2("HRM_Helper");

	private static class HeartrateState {
		/**
		 * Null until the first accepted reading and never reset in this class, so averages carry
		 * over when listeners are cleared.
		 */
		Integrator rateIntegrator;
		HeartrateData heartrateData;
	}

	private final CopyOnWriteArraySet<ConnectionListener> listeners = new CopyOnWriteArraySet<ConnectionListener>();

	private final HeartrateState state = new HeartrateState();

	public HeartrateCharacteristic(CharacteristicHost host) {
		super(host);
	}

	private void notifyHeartrateData(final HeartrateData heartrateData) {
		LOG.verbose("notifyHeartrateData", heartrateData);

		if (listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {

			@Override
			public void run() {
				for (ConnectionListener listener : listeners) {
					listener.onConnectionEvent(heartrateData);
				}
			}

		});
	}

	private void processHeartratePacket(HeartRatePacket heartratePacket) {
		synchronized (state) {
			final int heartrateBpm = heartratePacket.getHeartrateBpm();
			// Readings of 0 or below, and of 230 or above, are logged and skipped, so they neither
			// start the integrator nor move the averages. Example: 72 is kept, while 0 and 230 are
			// dropped.
			if (heartrateBpm > 0 && heartrateBpm < 230) {
				final long timestampMs = heartratePacket.getTimestamp();
				final Timestamp timestamp = Timestamp.fromMillis(timestampMs);
				Integrator rateIntegrator = state.rateIntegrator;

				if (rateIntegrator == null) {
					// The first sample seeds the integrator with its per-minute rate and
					// timestamp, so there is nothing to add yet.
					state.rateIntegrator = rateIntegrator = new Integrator(Integrator.RateType.PER_MINUTE, heartrateBpm, timestampMs);
					registerCapability(Capability.CapabilityType.Heartrate);
				}
				else {
					rateIntegrator.addSample(heartrateBpm, heartratePacket.getTimestamp());
				}

				// The integrator works per minute and both rates are converted to per-second
				// units. Example: 72 per minute becomes 1.2 per second.
				final RatePerSecond hrLast = RatePerSecond.fromPerMinute(rateIntegrator.getLastRate());
				final RatePerSecond hrAvg = RatePerSecond.fromPerMinute(rateIntegrator.getAvgRate());
				final double hrAccEvts = rateIntegrator.getAccumulatedEvents();
				final Duration hrAccTime = Duration.fromMillis(rateIntegrator.getElapsedTime());

				state.heartrateData = new HeartrateData(timestamp, hrLast, hrAvg, hrAccEvts, hrAccTime);
				notifyHeartrateData(state.heartrateData);
			}
			else {
				LOG.debug("process_HRM_Packet ignoring heartrate", heartrateBpm);
			}
		}
	}

	@Override
	public void onPacket(Packet packet) {

		if (packet.isType(Packet.Type.HRM_Packet)) {
			HeartRatePacket hrPacket = (HeartRatePacket) packet;
			processHeartratePacket(hrPacket);
		}

	}

	@Override
	public void addListener(ConnectionListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(ConnectionListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void clearState() {
		// Only the listeners are cleared; the integrator and the last data remain.
		listeners.clear();
	}

}
