/*
 * Base for helpers that send commands to a writable GATT characteristic. Every write method
 * funnels into executeWriteCommand, which builds a write command from the characteristic, queues
 * it on the host's GATT connection and starts queue processing only when queuing succeeded.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.conn.devices.btle.GattConnection;
import com.ralrevio.connector.packets.Packet;

import logging.Logger2;

public abstract class ControlPointHelper extends CharacteristicHelper {

    private static final Logger2 logger = new Logger2("ControlPointHelper");

    public interface ControlPointHost extends CharacteristicHost {
        GattConnection getBtleConnection();
    }

    private final BTLECharacteristic characteristic;

    public ControlPointHelper(ControlPointHost host, BTLECharacteristic characteristic) {
        super(host);
        this.characteristic = characteristic;
    }

    protected BTLEQueueResult executeWriteCommand(BTLECharacteristic characteristic, byte[] data, Packet.Type packetType) {
        // While disabled, nothing reaches the connection and the caller gets QUEUE_DISABLED.
        if (isEnabled()) {
            GattConnection btleConnection = getControlPointHost().getBtleConnection();
            BTLEQueueResult result = btleConnection.queueCommand(characteristic.createWriteCommand(data, packetType));
            // A failed queue result is handed back without processing the queue.
            if (result.success()) {
                btleConnection.processQueue();
            }
            return result;
        }
        logger.debug("executeWriteCommand cannot send, helper is disabled");
        return BTLEQueueResult.QUEUE_DISABLED;
    }

    protected BTLEQueueResult writeByteCommand(byte value, Packet.Type packetType) {
        // Wraps the byte in a one-element array and targets the characteristic given at
        // construction, unlike writeByteToCharacteristic, which takes its target as an argument.
        return executeWriteCommand(characteristic, new byte[]{value}, packetType);
    }

    protected BTLEQueueResult writeByteToCharacteristic(BTLECharacteristic characteristic, byte value, Packet.Type packetType) {
        return executeWriteCommand(characteristic,new byte[]{value}, packetType);
    }

    protected BTLEQueueResult writeBytesCommand(byte[] data, Packet.Type packetType) {
        return executeWriteCommand(characteristic,data, packetType);}

    protected ControlPointHelper.ControlPointHost getControlPointHost() {
        // The cast holds because the constructor accepts only a ControlPointHost.
        return (ControlPointHelper.ControlPointHost) getHost();
    }

    public BTLECharacteristic getCharacteristic() {
        return characteristic;
    }
}
