package codec;

/**
 * Encodes the lengths and counts of the display-configuration format: an unsigned 16-bit value,
 * least significant byte first, like every other multi-byte field of the protocol.
 */
public final class LengthCodec {

    private LengthCodec() {
    }

    public static byte[] encode(int value) {
        if (value < 0 || value > 0xFFFF) {
            throw new IllegalArgumentException("length out of range " + value);
        }
        return new byte[]{(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF)};
    }
}
