/*
 * Builds run-motion metrics from MAM and TXMAC packets; running MAM packets are repacked into a
 * MacPacket and take the TXMAC path. Each packet after the first is compared with the previous one
 * using wrap-around counter deltas. This gives the new steps, step rate, average motion power per
 * step, ground contact time and vertical oscillation, stamped with a rollover-corrected device
 * time. The resulting RunMotionData is posted to motion listeners. When a speed sample lies within
 * 10000 ms of it, a smoothness value is also derived and posted to smoothness listeners.
 */
package com.ralrevio.connector.conn.characteristics;

import app.wahoo.listeners.DistanceListener;
import app.wahoo.listeners.HeartRateListener;
import app.wahoo.listeners.SpeedSource;
import calibration.speed.GpsConnector;
import logging.Logger2;
import packets.MacPacket;
import mam.MamData;
import mam.MamPacket;

import android.content.Context;

import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.RunMotionData;
import com.ralrevio.connector.capabilities.RunSmoothnessData;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.RolloverTimestamp;

import app.units.Distance;
import app.units.Duration;
import app.units.RatePerSecond;
import app.units.Timestamp;

import java.util.concurrent.CopyOnWriteArraySet;

public class RunMotionCharacteristic extends CharacteristicHelper {

	private static final Logger2 LOG = new Logger2("MAM_Helper");

	private final Context context;

	/**
	 * Running counters and last results, read and written only under its own monitor; clearState
	 * does not reset them.
	 */
	private final class RunState {
		int totalCount;
		RolloverTimestamp txmacBuffer;
		MacPacket lastTxmac;
		RunMotionData runMotionData;
		RunSmoothnessData smoothnessData;
		SpeedSource speedData;
		/**
		 * Checked together with speedData before cancelRunWorker stops the speed source.
		 */
		boolean hasSpeedData;
	}

	private final RunState state = new RunState();

	private final CopyOnWriteArraySet<HeartRateListener> motionListeners = new CopyOnWriteArraySet<HeartRateListener>();

	private final CopyOnWriteArraySet<DistanceListener> smoothnessListeners = new CopyOnWriteArraySet<DistanceListener>();

	public RunMotionCharacteristic(Context context, CharacteristicHost host) {
		super(host);
		this.context = context;
	}

	private void updateSmoothness() {
		// Called from processTxmacPacket with this lock already held; Java monitors are reentrant,
		// so the nested lock does not block.
		synchronized (state) {
			if (state.runMotionData == null) {
				LOG.trace("process_smoothness cannot calculate smoothness, no runMotionData");
				return;
			}

			if (state.speedData == null) {
				return;
			}

			SpeedSource.SpeedSample speedSample = state.speedData.getSample();
			if (speedSample == null) {
				LOG.trace("process_smoothness cannot calculate smoothness, no speedData");
				return;
			}

			Duration delta = Duration.between(state.runMotionData.getDeviceTime(), speedSample.getTime());
			// More than 10000 ms between the motion sample's device time and the speed sample's
			// time means no smoothness is computed.
			if (delta.getMillis() > 10000) {
				LOG.trace("process_smoothness cannot calculate smoothness, runMotionData & speedData are too far apart. run=", //
						state.runMotionData.getDeviceTime(), "speedData=", speedSample.getTime(), "delta=", delta);
				return;
			}

			final double smoothness = SmoothnessCalculator.calculateSmoothness( //
					state.runMotionData.getMotionPowerX(), //
					state.runMotionData.getMotionPowerY(), //
					state.runMotionData.getMotionPowerZ(), //
					speedSample.getSpeed().getValue());

			// Only a positive smoothness is stored and posted; zero or negative results leave the
			// previous smoothnessData in place.
			if (smoothness > 0) {

				int smoothnessColor = SmoothnessCalculator.colorForSpeed(smoothness);

				state.smoothnessData = new RunSmoothnessData( //
						state.runMotionData.getDeviceTime(), //
						smoothness, //
						smoothnessColor, //
						state.runMotionData);

				notifyRunSmoothnessData(state.smoothnessData);
			}
		}
	}

	private void notifyRunMotionData(final RunMotionData motionData) {
		LOG.debug("notifyRunMotionData", motionData);

		if (motionListeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {

			@Override
			public void run() {
				for (HeartRateListener listener : motionListeners) {
					listener.onHeartRateData(motionData);
				}
			}

		});
	}

	private void notifyRunSmoothnessData(final RunSmoothnessData smoothnessData) {
		LOG.debug("notifyRunSmoothnessData", smoothnessData);

		if (smoothnessListeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {

			@Override
			public void run() {
				for (DistanceListener listener : smoothnessListeners) {
					listener.onDistanceData(smoothnessData);
				}
			}

		});
	}

	private void processMamPacket(MamPacket mamPacket) {
		ActivityType activityType = mamPacket.getActivityType();
		// Only running packets that carry motion-count and jerk info are used; the rest are logged
		// and dropped before any state changes.
		if (activityType != ActivityType.RUNNING) {
			LOG.debug("process_MAM_Packet unexpected activityType", activityType);
			return;
		}

		if (!mamPacket.hasMotionCountInfo()) {
			LOG.warn("process_MAM_Packet no motion count info");
			return;
		}

		MamData mamData = (MamData) mamPacket.getMamData();

		if (!mamData.hasJerkInfo()) {
			LOG.warn("process_MAM_Packet no jerk info");
			return;
		}

		long timestamp = mamPacket.getTimestamp();
		int powerX = mamData.getPowerX();
		int powerY = mamData.getPowerY();
		int powerZ = mamData.getPowerZ();
		int stepCount = mamPacket.getStepCount();
		int motionCount = mamPacket.getMotionCount();

		// Optional fields are passed on as null when the MAM data lacks them.
		Integer groundContactTicks = null;
		if (mamData.hasGroundContactTicks()) {
			groundContactTicks = mamData.getGroundContactTicks();
		}

		Integer verticalOscillationTicks = null;
		if (mamData.hasVerticalOscillation()) {
			verticalOscillationTicks = mamData.getVerticalOscillationTicks();
		}

		processTxmacPacket(new MacPacket(timestamp, powerX, powerY, powerZ, stepCount, motionCount, groundContactTicks, null, verticalOscillationTicks));
	}

	private void processTxmacPacket(MacPacket txmac) {
		synchronized (state) {
			final long timestamp = txmac.getTimestamp();

			// The first packet only sets the baseline: it seeds the rollover clock and becomes
			// lastTxmac without producing output.
			if (state.lastTxmac == null) {
				// first packet is a base packet
				state.txmacBuffer = new RolloverTimestamp(64000, 1024, "TXMAC_Helper");
				state.txmacBuffer.updateTimestamp(txmac.getRolloverTicks(), timestamp);
			}
			else {
				state.txmacBuffer.updateTimestamp(txmac.getRolloverTicks(), timestamp);

				final Timestamp calibratedTimestamp = Timestamp.fromMillis(state.txmacBuffer.getCurrentDeviceTimeMs());

				// Device counters wrap, so deltas are taken modulo their width: 8 bits for steps
				// and 24 bits for power. Example: a step count going from 250 to 4 gives (4 - 250)
				// & 0xFF = 10.
				final int newStepCount = wrapDelta8(txmac.getStepCount(), state.lastTxmac.getStepCount());
				final int newPowerX = wrapDelta24(txmac.getPowerX(), state.lastTxmac.getPowerX());
				final int newPowerY = wrapDelta24(txmac.getPowerY(), state.lastTxmac.getPowerY());
				final int newPowerZ = wrapDelta24(txmac.getPowerZ(), state.lastTxmac.getPowerZ());

				// Sums step deltas, so the total is not bounded by the 8-bit counter.
				state.totalCount += newStepCount;

				final double deltaMs = state.txmacBuffer.getDeltaMs();
				final RatePerSecond stepRate;
				// Steps per minute from the step delta over the elapsed time of the rollover
				// clock. Example: 3 steps in 1000 ms give 3 * 60000 / 1000 = 180 per minute. A
				// zero or negative delta yields ZERO instead of a division.
				if (deltaMs > 0) {
					stepRate = RatePerSecond.fromPerMinute(newStepCount * 60000.0 / deltaMs);
				}
				else {
					stepRate = RatePerSecond.ZERO;
				}

				final double powerAvgX;
				final double powerAvgY;
				final double powerAvgZ;

				// -1 marks an interval with no steps, so the per-step averages never divide by
				// zero.
				if (newStepCount > 0) {
					powerAvgX = newPowerX / (double) newStepCount;
					powerAvgY = newPowerY / (double) newStepCount;
					powerAvgZ = newPowerZ / (double) newStepCount;
				}
				else {
					powerAvgX = -1;
					powerAvgY = -1;
					powerAvgZ = -1;
				}

				Duration groundContactTime = null;
				// Needs the field on both packets and at least one step. Ticks per step are taken
				// as milliseconds and truncated. Example: 600 ticks over 2 steps give 300 ms.
				if (newStepCount > 0 && txmac.hasGroundContactTicks() && state.lastTxmac.hasGroundContactTicks()) {
					int ticks = wrapDelta16(txmac.getGroundContactTicks(), state.lastTxmac.getGroundContactTicks());
					groundContactTime = Duration.fromMillis((long) (ticks / (double) newStepCount));
				}

				Distance verticalOscillation = null;
				if (newStepCount > 0 && txmac.hasVerticalOscillation() && state.lastTxmac.hasVerticalOscillation()) {
					// Ticks per step are taken as millimetres, without truncation.
					int ticks = wrapDelta16(txmac.getVerticalOscillationTicks(), state.lastTxmac.getVerticalOscillationTicks());
					verticalOscillation = Distance.fromMillimeters(ticks / (double) newStepCount);
				}

				final Timestamp timestampTS = Timestamp.fromMillis(timestamp);
				// Both the packet's own timestamp and the rollover-corrected device time are kept.
				state.runMotionData = new RunMotionData(timestampTS, calibratedTimestamp, state.totalCount, stepRate, powerAvgX, powerAvgY, powerAvgZ, groundContactTime,
						verticalOscillation);
				// The capabilities are registered again on every computed packet, not only the
				// first.
				registerCapability(Capability.CapabilityType.RunMotion);
				registerCapability(Capability.CapabilityType.RunSmoothness);
				notifyRunMotionData(state.runMotionData);
				// Smoothness uses the motion data just stored, under the same lock.
				updateSmoothness();
			}
			// Stored in both branches, so each delta is taken against the packet just before it.
			state.lastTxmac = txmac;
		}
	}

	private void cancelRunWorker() {
		synchronized (state) {
			// Stops the speed source, cast to GpsConnector, only when speedData is set and
			// hasSpeedData is true.
			if (state.speedData != null && state.hasSpeedData) {
				GpsConnector gpsConnector = (GpsConnector) state.speedData;
				gpsConnector.stop();
			}
		}
	}

	@Override
	public void onPacket(Packet packet) {

		// Both packet kinds share one lastTxmac baseline, so a stream that mixes them takes deltas
		// across them.
		switch (packet.getType()) {

			case MAM_Packet: {
				processMamPacket((MamPacket) packet);
				break;
			}
			case TXMAC_Packet: {
				processTxmacPacket((MacPacket) packet);
				break;
			}
			default:
				break;

		}
	}

	@Override
	protected void clearState() {
		// Listeners are cleared and the speed source is stopped, but the counters and lastTxmac
		// stay, so the next packet is compared with the last one received before the clear.
		motionListeners.clear();
		smoothnessListeners.clear();
		cancelRunWorker();
	}

	private static int wrapDelta16(int now, int then) {
		// The difference modulo 2^16 is always in 0..65535, so a 16-bit tick counter that wrapped
		// still gives a positive delta.
		return (now - then) & 0xFFFF;
	}

	private static int wrapDelta24(int now, int then) {
		// Difference modulo 2^24. Example: 5 minus 0xFFFFFE gives 7.
		return (now - then) & 0xFFFFFF;
	}

	private static int wrapDelta8(int now, int then) {
		// Difference modulo 2^8, always in 0..255; more than 255 steps between two packets would
		// be counted low.
		return (now - then) & 0x000000FF;
	}

}
