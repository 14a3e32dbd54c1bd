package com.ralrevio.connector.packets.wccp;

import android.util.SparseArray;

import app.wahoo.codec.ByteUtils;
import com.ralrevio.connector.packets.Packet;

/**
 * Payload<br>
 * [0]: connection ID<br>
 * [1]: confirmation result<br>
 * <p/>
 * ConfirmationResult type definition<br>
 * value: 0b0000.0000 = unknown result (i.e. error )<br>
 * value: 0b0000.0001 = success: confirmation approved<br>
 * value: 0b0000.0010 = failure: confirmation rejected by user<br>
 * value: 0b0000.0011 = failure: another app already connected<br>
 */
public class WCCP_ConnectionConfirmPacket extends Packet {
    public enum Result {
        UNKNOWN(0x00), SUCCESS(0x01), USER_REJECT(0x02), APP_CONNECTED(0x03);

        /**
         * Keyed by the signed byte code; all codes are below 0x80, so the unsigned value passed to
         * fromCode matches.
         */
        private static final SparseArray<Result> resultsByCode = new SparseArray<>();

        static {
            Result[] values = Result.values();
            for (Result value : values) {
                resultsByCode.put(value.getCode(), value);
            }
        }

        private final byte code;

        private Result(int code) {
            this.code = (byte) code;
        }

        public static Result fromCode(int intCode) {
            Result retval = resultsByCode.get(intCode);
            // An unrecognised result maps to UNKNOWN, the same as the explicit 0x00 code, so
            // callers cannot tell the two apart.
            return (retval != null) ? retval : UNKNOWN;
        }

        public byte getCode() {
            return this.code;
        }

        /**
         * @return True if this is the success code.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }

    private final int connectionId;
    private final Result result;

    /**
     * Needs at least 2 bytes; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public WCCP_ConnectionConfirmPacket(byte[] abytes) {
        super(Type.WCCP_ConnectionConfirmPacket);

        this.connectionId = ByteUtils.toUnsigned(abytes[0]);
        this.result = Result.fromCode(ByteUtils.toUnsigned(abytes[1]));
    }

    public int getConnectionId() {
        return connectionId;
    }

    public Result getResult() {
        return this.result;
    }

    @Override
    public String toString() {
        return "WCCP_ConnectionConfirmPacket [connectionId=" + connectionId
                + ", result=" + result + "]";
    }
}
