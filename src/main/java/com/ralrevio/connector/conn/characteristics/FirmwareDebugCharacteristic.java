/*
 * Turns firmware-debug packets into FirmwareDebugData samples and hands each one to the registered
 * sensor-data listeners on the handler thread. It registers the FirmwareDebug capability on every
 * connect.
 */
package com.ralrevio.connector.conn.characteristics;

import app.wahoo.listeners.SensorDataListener;
import logging.Logger2;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareDebugData;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.RawDataPacket;

import app.units.Timestamp;

import java.util.concurrent.CopyOnWriteArraySet;

public class FirmwareDebugCharacteristic extends ControlPointHelper {

	private static final Logger2 LOG = new Logger2("FD_Helper");

	/**
	 * Holds the newest debug sample and is written under its own monitor.
	 */
	private static class DebugState {
		FirmwareDebugData debugCapability;
	}

	private final BTLECharacteristic debugCharacteristic;

	private final BTLECharacteristic debugCharacteristicAlt;

	private final CopyOnWriteArraySet<SensorDataListener> listeners = new CopyOnWriteArraySet<SensorDataListener>();

	private final DebugState state = new DebugState();

	public FirmwareDebugCharacteristic(ControlPointHost host, BTLECharacteristic debugCharacteristic,
			BTLECharacteristic debugCharacteristicAlt) {
		// The superclass gets no control-point characteristic; the two debug characteristics are
		// only stored on this class.
		super(host, null);
		this.debugCharacteristic = debugCharacteristic;
		this.debugCharacteristicAlt = debugCharacteristicAlt;
	}

	public void addListener(SensorDataListener listener) {
		listeners.add(listener);
	}

	private void notifyDebugData(final FirmwareDebugData sensorData) {
		// With no listeners nothing is posted and the sample is dropped; otherwise the captured
		// sample is delivered later on the handler.
		if (listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (SensorDataListener listener : listeners) {
					listener.onSensorData(sensorData);
				}
			}
		});
	}

	@Override
	public void onConnected() {
		super.onConnected();

		registerCapability(Capability.CapabilityType.FirmwareDebug);
	}

	@Override
	public void onPacket(Packet packet) {
		// Only FD_Packet is handled and any other type is ignored. The packet timestamp is read as
		// milliseconds.
		if (packet.isType(Packet.Type.FD_Packet)) {
			RawDataPacket dataPacket = (RawDataPacket) packet;

			synchronized (state) {
				Timestamp timestamp = Timestamp.fromMillis(dataPacket.getTimestamp());
				state.debugCapability = new FirmwareDebugData(timestamp, dataPacket.getData());
				notifyDebugData(state.debugCapability);
			}

		}
	}

	@Override
	protected void clearState() {
		// Only the listeners are cleared; the last sample in state stays.
		listeners.clear();
	}

}
