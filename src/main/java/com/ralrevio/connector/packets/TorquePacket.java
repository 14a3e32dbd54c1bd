/*
 * Common base for cycling power packets that carry power, torque and pedal balance along with the
 * crank and wheel data of the cycling interfaces. Its factory picks the concrete decoder from the
 * characteristic's descriptors. Subclasses report each optional value with a has method paired
 * with a getter.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDescriptor;

public abstract class TorquePacket extends Packet implements cycling.CrankWheelRevolutions, cycling.ValueLimits {
    
    /**
     * A characteristic with a user description descriptor is decoded as CPMMStandardPacket; any
     * other characteristic is decoded as PedalPowerPacket.
     */
    public static TorquePacket fromCharacteristic(BTLECharacteristic btleCharacteristic) {
        byte[] bytes = btleCharacteristic.getRawBytes();
        if (btleCharacteristic.hasDescriptor(BTLEDescriptor.Type.CHARACTERISTIC_USER_DESCRIPTION)) {
            return new CPMMStandardPacket(bytes);
        } else {
            return new PedalPowerPacket(bytes);
        }
    }
    
    public TorquePacket(Packet.Type packetType, long timestamp) {
        super(packetType, timestamp);
    }
    
    public TorquePacket(Packet.Type packetType) {
        super(packetType);
    }
    
    public abstract BikeTorque.TorqueSource getTorqueSource();
    public abstract int getInstantaneousPowerWatts();
    public abstract boolean hasAccumulatedTorque();
    public abstract int getAccumulatedTorque(); // 1/32Nm
    public abstract boolean hasPedalPowerBalance(); 
    public abstract boolean hasPedalPowerBalanceFlag(); 
    public abstract float getPedalPowerBalance(); // %
}
