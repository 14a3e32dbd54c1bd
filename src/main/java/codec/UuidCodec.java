package codec;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Writes a UUID as its 16 bytes, most significant half first.
 */
public final class UuidCodec {

    private UuidCodec() {
    }

    public static byte[] toBytes(UUID uuid) {
        return ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }
}
