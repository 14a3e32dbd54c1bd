package checksum;

import app.wahoo.codec.Crc16;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Integrity values of a display configuration transfer: the CRC-16 of the data that ends the
 * transfer, and the hash the display keeps to recognise a configuration it already holds.
 */
public final class Checksum {

    private Checksum() {
    }

    /** CRC-16 (app.wahoo.codec.Crc16) of the data. */
    public static int checksum(byte[] data) {
        return new Crc16().update(data).getValue();
    }

    public static int computeChecksum(byte[] data) {
        return checksum(data);
    }

    /** MD5 digest of the data, 16 bytes. */
    public static byte[] computeHash(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
