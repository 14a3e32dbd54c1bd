/*
 * Marks a weight scale control point packet; its constructor reads nothing from the characteristic
 * and records only the type.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;

public class WeightScaleControlPointPacket extends Packet {

    public WeightScaleControlPointPacket(BTLECharacteristic btleCharacteristic) {
        super(Packet.Type.WeightScaleControlPointPacket);
    }
}
