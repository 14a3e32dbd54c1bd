/*
 * Reads DataInput values from a stream, with multi-byte numbers in little-endian order, least
 * significant byte first. The short, char, int and long readers fill the shared 8-byte buf through
 * readFully and rebuild the value by shifting. Float and double reuse readInt and readLong on the
 * raw IEEE bits. Every other method goes straight to the wrapped DataInputStream unchanged.
 */
package app.io.littleendian;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LittleEndianDataInput implements DataInput {

    protected final InputStream input;

    protected final byte[] buf;
    protected final DataInputStream din;

    public LittleEndianDataInput(InputStream input) {

        this.input = input;

        din = new DataInputStream(this.input);

        // Scratch space sized for the widest value, a long; every numeric read overwrites it, so
        // one instance must not be read from several threads at once.
        buf = new byte[2 * 4];
    }

    @Override
    public final boolean readBoolean() throws IOException {
        return din.readBoolean();
    }

    @Override
    public final byte readByte() throws IOException {
        return din.readByte();
    }

    @Override
    public final char readChar() throws IOException {

        // readFully throws EOFException if the stream ends early, so a half-filled value is never
        // returned.
        din.readFully(
                buf, 0, 2
        );

        // Bytes 0x41 0x00 give 0x0041, the character 'A'.
        return (char) ((buf[1] & 0xFF) << 8 | (buf[0] & 0xFF));
    }

    @Override
    public final double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public final float readFloat() throws IOException {

        int intFloat = readInt();

        return Float.intBitsToFloat(intFloat);
    }

    @Override
    public final void readFully(byte b[]) throws IOException {
        din.readFully(b, 0, b.length);
    }

    @Override
    public final void readFully(byte b[], int off, int len) throws IOException {
        din.readFully(b, off, len);
    }

    @Override
    public final int readInt() throws IOException {

        din.readFully(
                buf, 0, 4
        );

        // The top byte needs no mask because shifting left by 24 drops its sign-extended bits;
        // bytes 01 02 03 04 give 0x04030201.
        return  (buf[3]         << 24) |
                ((buf[2] & 0xFF) << 16) |
                ((buf[1] & 0xFF) <<  8) | (buf[0] & 0xFF);
    }

    @Override
    public final String readLine() throws IOException {
        return din.readLine();
    }

    @Override
    public final long readLong() throws IOException {

        din.readFully(
                buf, 0, 8
        );

        return  ((long) buf[7]         << 56) |
                ((long) (buf[6] & 0xFF) << 48) |
                ((long) (buf[5] & 0xFF) << 40) |
                ((long) (buf[4] & 0xFF) << 32) |
                ((long) (buf[3] & 0xFF) << 24) |
                ((long) (buf[2] & 0xFF) << 16) |
                ((long) (buf[1] & 0xFF) <<  8) | ((long) buf[0] & 0xFF);
    }

    @Override
    public final short readShort() throws IOException {

        din.readFully(
                buf, 0, 2
        );

        return  (short) ((buf[1] & 0xFF) << 8 | (buf[0] & 0xFF));
    }

    @Override
    public final String readUTF() throws IOException {
        // Not byte-swapped: the string keeps DataInputStream's own format, including its length
        // prefix.
        return din.readUTF();
    }

    @Override
    public final int readUnsignedByte() throws IOException {
        return din.readUnsignedByte();
    }

    @Override
    public final int readUnsignedShort() throws IOException {

        din.readFully(
                buf, 0, 2
        );

        return (buf[1] & 0xFF) << 8 | (buf[0] & 0xFF);
    }

    @Override
    public final int skipBytes(int n) throws IOException {
        return din.skipBytes(n);
    }
}
