/*
 * Concrete revolution helper that adds no behaviour; every packet goes straight to the parent's
 * processing.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.packets.Packet;

public class CrankWheelRevsBasicHelper
        extends CrankWheelRevsHelper {
    public CrankWheelRevsBasicHelper(CharacteristicHelper.CharacteristicHost host) {
        super(host);
    }

    @Override
    public void onPacket(Packet packet) {
        super.onPacket(packet);
    }
}
