package com.ralrevio.connector.packets.wccp;

/**
 * Indication from WCCP server that it is shutting down.
 * <p/>
 * There is no byte payload.
 */
public class WCCP_ShutdownPacket extends WCCP_Packet {
    /**
     * Package-private, so only code in this package creates it, e.g.
     * WCCP_Packet.fromCharacteristic.
     */
    WCCP_ShutdownPacket() {
        super(Type.WCCP_ShutdownPacket);
    }

    @Override
    public String toString() {
        return "WCCPR_ShutdownPacket []";
    }
}
