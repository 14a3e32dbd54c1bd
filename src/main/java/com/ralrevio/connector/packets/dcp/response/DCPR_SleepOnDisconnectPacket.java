/*
 * Parses the reply to the sleep-on-disconnect setting and builds the two-byte request that sets
 * it; the caller decodes the response code and hands it in.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.ByteUtils;

/**
 * Packet class for the response to SET_SLEEP_ON_DISCONNECT command
 */
public class DCPR_SleepOnDisconnectPacket extends DCPR_Packet {

    private final int sleepOnDisconnect;

    public static byte[] buildSetSleepOnDisconnect(boolean sleepOnDisconnect) {
        return new byte[]{
                DCP_OpCode.SET_SLEEP_ON_DISCONNECT.getCode(),
                (byte) (sleepOnDisconnect ? 1 : 0),
        };
    }

    public DCPR_SleepOnDisconnectPacket(byte[] bytes, DCPR_RspCode rspCode) {
        super(Type.DCPR_SleepOnDisconnectPacket, rspCode);

        if (isSuccess()) {
            // This reads index 2 only on success, so a successful reply must hold at least three
            // bytes; a failed one may be shorter.
            sleepOnDisconnect = ByteUtils.toUnsigned(bytes[2]);
        } else {
            sleepOnDisconnect = 0;
        }
    }

    @Override
    public String toString() {
        return "DCPR_SleepOnDisconnectPacket [sleepOnDisconnect=" + sleepOnDisconnect + ", getRspCode()=" + getRspCode() + "]";
    }

    public boolean isSleepOnDisconnect() {
        // Only exactly 1 counts as true; a stored 2 yields false.
        return (sleepOnDisconnect == 1);
    }
}
