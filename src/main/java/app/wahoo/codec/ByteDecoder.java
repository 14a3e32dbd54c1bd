/*
 * Reads little-endian unsigned values from a byte array through a cursor that each read method
 * advances by the value's width. Java evaluates the data[position++] arguments left to right, so
 * each read passes the bytes in array order. Reading past the end throws
 * ArrayIndexOutOfBoundsException.
 */
package app.wahoo.codec;

import java.util.Arrays;

public class ByteDecoder {

	private final byte[] data;
	
	private int position =0;
	
	public ByteDecoder(byte[] data) {
		this.data = data;
	}
	
	/**
	 * Lets a parser assert how many bytes it has consumed so far.
	 */
	public void checkPosition( int expectedPosition ){
		if( expectedPosition != this.position ){
			throw new AssertionError("Unexpected Decoder position. Expected="+expectedPosition+", actual="+position);
		}
	}
	
	/**
	 * Copy bytes from the second position of this decoder,
	 * the first position is skipped as not relevant.
	 */
	public byte[] copyFromSecond(){
		// Works on the whole array whatever the cursor is, and like the other copy methods leaves
		// the cursor unchanged.
		return Arrays.copyOfRange(this.data, 1, this.data.length);
	}
	
	public byte[] copyRange( int from, int len  ){
		return Arrays.copyOfRange(this.data, from, from+len);
	}
	
	public byte[] copyRemaining(){
		return Arrays.copyOfRange(this.data, position, this.data.length);
	}
	
	public byte[] getData(){
		return this.data;
	}
	
	public byte firstByte(){
		return this.data[0];
	}
	
	public float readFloat(){
		return ByteUtils.toFloatLittleEndian( this.data[position++], data[position++], data[position++], data[position++] );	
	}
	
	public int getPosition(){
		return this.position;
	}
	
	public int remaining(){
		return this.data.length - this.position;
	}
	
	public void reset(){
		this.position=0;
	}
	
	public int readUnsignedShort(){
		// Bytes 0x34 0x12 give 0x1234, which is 4660.
		return ByteUtils.toUnsignedShortLittleEndian( data[position++], data[position++] );
	}
	
	/**
	 * 3-byte (24 bit) value.
	 * @return value
	 */
	public int readInt24(){
		return ByteUtils.toUnsignedInt24LittleEndian( data[position++], data[position++], data[position++]);
	}

    /**
     * 4-byte (32 bit) value.
     * @return value
     */
    public long readUnsignedInt32(){
        return ByteUtils.toUnsignedInt32LittleEndian(data[position++], data[position++], data[position++], data[position++]);
    }

	public int readUnsignedByte(){
		return ByteUtils.toUnsigned(this.data[position++]);
	}

	public String asString(){
        // Decodes with the platform's default charset.
        return new String(this.data);
    }
}
