package com.ralrevio.connector.packets.dcp.response;

import java.util.Arrays;

import app.wahoo.codec.ByteUtils;

/**
 * Builds the get-config-versions request and parses the reply, which is a count followed by that
 * many one-byte versions. A failed reply yields an empty array, so callers never see null.
 */
public class DCPR_ConfigVersionsPacket extends DCPR_Packet {

    public static byte[] encodeGetConfigVersions() {
        return new byte[] {
                DCP_OpCode.GET_CONFIG_VERSIONS.getCode()
        };
    }
    
    private final int[] versions;
    
    public DCPR_ConfigVersionsPacket(byte[] bytes, DCPR_RspCode rspCode) {
        super(Type.DCPR_ConfigVersionsPacket, rspCode);
        
        // The layout is byte 2 for the count, then one unsigned byte per version. For example,
        // [0x0c, 0x01, 0x02, 0x05, 0x07] gives versions [5, 7].
        if (isSuccess()) {
            int bytesIndex = 2;
            
            int versionsNum = ByteUtils.toUnsigned(bytes[bytesIndex++]);
            versions = new int[versionsNum];
            
            for (int i = 0; i < versionsNum; i++) {
                versions[i] = ByteUtils.toUnsigned(bytes[bytesIndex++]);
            }
        } else {
            versions = new int[0];
        }
    }

    @Override
    public String toString() {
        return "DCPR_ConfigVersionsPacket [versions=" + Arrays.toString(versions) + ", getRspCode()="
                + getRspCode() + "]";
    }

    public  int[] getVersions() {
        // Returns a copy, so callers cannot change the stored array.
        return Arrays.copyOf(this.versions, this.versions.length);
    }

}
