package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import app.wahoo.codec.ByteUtils;
import logging.Logger2;

/**
 * Parses the reply to a get or set date-display-options request into four settings: date format,
 * time format, start day of the week and watch face style. Each setting is one unsigned byte at
 * positions 2 to 5, after the op code and response code. Each enum turns its byte into a constant
 * through a lookup table, and a code it does not know gives null. A short payload or a failed
 * response therefore leaves some or all getters returning null instead of throwing.
 */
public class DCPR_DateDisplayOptionsPacket extends DCPR_Packet {

    private static final Logger2 log = new Logger2("DCPR_DateDisplayOptionsPacket");

    /**
     * Date-format codes run from 0x00 to 0x03. DD_MM_YYYY and DD_MM_YYYY_2 print the same pattern
     * but have distinct codes, 0x02 and 0x03.
     */
    public enum DisplayDateFormat {
        DD_MM_YYYY((byte) 0x02),
        DD_MM_YYYY_2((byte) 0x03),
        MM_DD_YYYY((byte) 0x01),
        YYYY_MM_DD((byte) 0x00),
        ;
        /**
         * Built once when the enum loads, keyed by the widened byte code so that int lookups
         * match.
         */
        private static final SparseArray<DisplayDateFormat> codeMap = new SparseArray<>();
        static {
            for (DisplayDateFormat option : DisplayDateFormat.values()) {
                codeMap.put(option.getCode(), option);
            }
        }
        /**
         * Returns null for any code outside 0 to 3, including the -1 the constructor uses as its
         * missing-byte marker.
         */
        public static DisplayDateFormat fromCode(int code) {
            return codeMap.get(code);
        }

        private final byte code;

        private DisplayDateFormat(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * Code 0 is the 12-hour clock and code 1 is the 24-hour clock. Any other code maps to null.
     */
    public enum DisplayTimeFormat {
        TWELVE_HOUR((byte) 0x00),
        TWENTY_FOUR_HOUR((byte) 0x01),
        ;
        private static final SparseArray<DisplayTimeFormat> codeMap = new SparseArray<>();
        static {
            for (DisplayTimeFormat option : DisplayTimeFormat.values()) {
                codeMap.put(option.getCode(), option);
            }
        }
        /**
         * Returns null for an unmapped code, such as -1 or 2.
         */
        public static DisplayTimeFormat fromCode(int code) {
            return codeMap.get(code);
        }

        private final byte code;

        private DisplayTimeFormat(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * Days are numbered from SUNDAY = 0 through SATURDAY = 6. The declaration order is
     * alphabetical, so ordinal() does not match the code.
     */
    public enum DisplayDayOfWeek {
        FRIDAY((byte) 0x05),
        MONDAY((byte) 0x01),
        SATURDAY((byte) 0x06),
        SUNDAY((byte) 0x00),
        THURSDAY((byte) 0x04),
        TUESDAY((byte) 0x02),
        WEDNESDAY((byte) 0x03),
        ;
        private static final SparseArray<DisplayDayOfWeek> codeMap = new SparseArray<>();
        static {
            for (DisplayDayOfWeek option : DisplayDayOfWeek.values()) {
                codeMap.put(option.getCode(), option);
            }
        }
        /**
         * Returns null for codes outside 0 to 6.
         */
        public static DisplayDayOfWeek fromCode(int code) {
            return codeMap.get(code);
        }

        private final byte code;

        private DisplayDayOfWeek(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * Code 0 is DIGITAL, code 1 is ANALOG and code 2 is TRADITIONAL.
     */
    public enum DisplayWatchFaceStyle {
        ANALOG((byte) 0x01),
        DIGITAL((byte) 0x00),
        TRADITIONAL((byte) 0x02),
        ;
        private static final SparseArray<DisplayWatchFaceStyle> codeMap = new SparseArray<>();
        static {
            for (DisplayWatchFaceStyle option : DisplayWatchFaceStyle.values()) {
                codeMap.put(option.getCode(), option);
            }
        }
        /**
         * Returns null for any code other than 0, 1 or 2.
         */
        public static DisplayWatchFaceStyle fromCode(int code) {
            return codeMap.get(code);
        }

        private final byte code;

        private DisplayWatchFaceStyle(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * Each field is null when the response failed, when its byte was missing or when its byte held
     * an unmapped code.
     */
    private final DisplayDateFormat dateFormat;
    private final DisplayDayOfWeek startDayOfWeek;
    private final DisplayTimeFormat timeFormat;
    private final DisplayWatchFaceStyle watchfaceStyle;

    public DCPR_DateDisplayOptionsPacket(byte[] bytes, DCPR_RspCode rspCode) {
        super(Type.DCPR_DateDisplayOptionsPacket, rspCode);

        if (isSuccess()) {
            // -1 marks a byte that was not read. No enum maps -1, so that setting becomes null.
            int dateFormatCode = -1;
            int timeFormatCode = -1;
            int startDayOfWeekCode = -1;
            int watchfaceStyleCode = -1;

            // The reads run in order, so when the array ends early the codes read before that
            // point are kept. For example, [0x0f, 0x01, 0x01, 0x01, 0x00] gives MM_DD_YYYY,
            // TWENTY_FOUR_HOUR and SUNDAY, and bytes[5] throws, so watchfaceStyle stays -1 and
            // becomes null.
            try {
                //        byte[0] op code
                //        byte[1] rsp code
                dateFormatCode = ByteUtils.toUnsigned(bytes[2]);
                timeFormatCode = ByteUtils.toUnsigned(bytes[3]);
                startDayOfWeekCode = ByteUtils.toUnsigned(bytes[4]);
                watchfaceStyleCode = ByteUtils.toUnsigned(bytes[5]);
            } catch (ArrayIndexOutOfBoundsException e) {
                log.d(e.getMessage());
            }

            // These lookups run even after a caught exception, which is how the final fields
            // always get assigned.
            this.dateFormat = DisplayDateFormat.fromCode(dateFormatCode);
            this.timeFormat = DisplayTimeFormat.fromCode(timeFormatCode);
            this.startDayOfWeek = DisplayDayOfWeek.fromCode(startDayOfWeekCode);
            this.watchfaceStyle = DisplayWatchFaceStyle.fromCode(watchfaceStyleCode);
        } else {
            this.dateFormat = null;
            this.timeFormat = null;
            this.startDayOfWeek = null;
            this.watchfaceStyle = null;
        }
    }

    @Override
    public String toString() {
        return "DCPR_DateDisplayOptionsPacket [dateFormat=" + dateFormat + ", startDayOfWeek="
                + startDayOfWeek + ", timeFormat=" + timeFormat + ", watchfaceStyle=" + watchfaceStyle + ", getRspCode()="
                + getRspCode() + "]";
    }

    public DisplayDateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * Returns the start day of the week read from byte 4, not the current day.
     */
    public DisplayDayOfWeek getDayOfWeek() {
        return startDayOfWeek;
    }

    public DisplayTimeFormat getTimeFormat() {
        return timeFormat;
    }

    public DisplayWatchFaceStyle getWatchFaceStyle() {
        return watchfaceStyle;
    }
}
