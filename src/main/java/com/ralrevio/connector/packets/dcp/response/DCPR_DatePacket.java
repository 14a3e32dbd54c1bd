package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.ByteUtils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Encodes the set-date command and decodes the date reply. Both use seconds counted from the
 * device epoch in TIME_MILLIS_DCP_EPOCH, plus a separate time-zone offset in seconds, each stored
 * in four bytes.
 */
public class DCPR_DatePacket extends DCPR_Packet {

    /**
     * Jan 1 2001
     */
    private final static long TIME_MILLIS_DCP_EPOCH = 978307200000L;

    private final Calendar date;

    public static byte[] encodeSetDate(Calendar cal) {
        // Subtracting the epoch and dividing by 1000 gives whole seconds. For example, a calendar
        // 60 000 ms after the epoch gives 60, encoded as 3C 00 00 00.
        long utcSeconds = (cal.getTimeInMillis() - TIME_MILLIS_DCP_EPOCH) / 1000L;
        // The offset comes from the calendar's own zone at that instant, so daylight saving is
        // included. For example, +3600 s encodes as 10 0E 00 00.
        long offsetSeconds = cal.getTimeZone().getOffset(cal.getTimeInMillis()) / 1000L;

        // The command is ten bytes: op code, a zero, then the seconds and the offset, each written
        // low byte first.
        return new byte[] {
                DCP_OpCode.SET_DATE.getCode(),
                0,
                (byte) utcSeconds,
                (byte) (utcSeconds >> 8),
                (byte) (utcSeconds >> 16),
                (byte) (utcSeconds >> 24),
                (byte) offsetSeconds,
                (byte) (offsetSeconds >> 8),
                (byte) (offsetSeconds >> 16),
                (byte) (offsetSeconds >> 24)
        };
    }

    public DCPR_DatePacket(byte[] bytes, DCPR_RspCode rspCode) {
        super(Type.DCPR_DatePacket, rspCode);

        if (isSuccess()) {
            // Bytes 2 to 5 hold the seconds and bytes 6 to 9 the offset. Each is read as an
            // unsigned 32-bit value and then scaled to milliseconds.
            long utcTimeMillis = 1000L * ByteUtils.toUnsignedInt(bytes[2], bytes[3], bytes[4], bytes[5]);
            long offsetTimeZoneMillis = 1000L * ByteUtils.toUnsignedInt(bytes[6], bytes[7], bytes[8], bytes[9]);

            TimeZone tz = TimeZone.getDefault();
            // The reply's offset becomes the raw offset of the zone used for the Calendar, so
            // field values reflect the device's zone, not the phone's.
            tz.setRawOffset((int) offsetTimeZoneMillis);

            this.date = Calendar.getInstance(tz);
            // Adding the epoch back converts device-relative time to standard Unix milliseconds.
            this.date.setTimeInMillis(utcTimeMillis + TIME_MILLIS_DCP_EPOCH);
        } else {
            this.date = null;
        }
    }

    @Override
    public String toString() {
        return "DCPR_DatePacket [date=" + date + ", getRspCode()=" + getRspCode() + "]";
    }

}
