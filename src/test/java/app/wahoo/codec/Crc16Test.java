/*
 * Checks the CRC of the ASCII digits 123456789, and that splitting them over two update calls,
 * four bytes then five, gives the same value.
 */
package app.wahoo.codec;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class Crc16Test {
    @Test
    public void checkValueAndChainedUpdates() {
        byte[] all = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x29B1, new Crc16().update(all).getValue());
        assertEquals(0x29B1, new Crc16().update("1234".getBytes(StandardCharsets.US_ASCII))
                .update("56789".getBytes(StandardCharsets.US_ASCII)).getValue());
    }
}
