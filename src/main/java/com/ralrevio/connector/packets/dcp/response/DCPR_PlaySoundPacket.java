package com.ralrevio.connector.packets.dcp.response;

import app.wahoo.codec.ByteUtils;

/**
 * Holds the reply to a play-sound request. On success it keeps two unsigned byte values from the
 * payload, binaryKey and source. On failure both are zero.
 */
public class DCPR_PlaySoundPacket extends DCPR_Packet {

    public DCPR_PlaySoundPacket(byte[] bytes, DCPR_RspCode rspCode) {
        super(Type.DCPR_PlaySoundPacket, rspCode);
        if (isSuccess()) {
            // Bytes 2 and 3 follow the op code and response code.
            binaryKey = ByteUtils.toUnsigned(bytes[2]);
            source = ByteUtils.toUnsigned(bytes[3]);
        } else {
            binaryKey = 0;
            source = 0;
        }
    }

    /**
     * The final fields declared below are assigned in both branches of the constructor above,
     * which Java requires regardless of where they are declared.
     */
    private final int binaryKey;
    private final int source;

    @Override
    public String toString() {
        return "DCPR_PlaySoundPacket [binaryKey=" + binaryKey + ", source="
                + source + ", getRspCode()=" + getRspCode() + "]";
    }

}
