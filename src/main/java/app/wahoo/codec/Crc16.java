package app.wahoo.codec;

/**
 *  Get a 16-bit Cyclic Redundancy Check (CRC16) value.
 *  <p>
 *  Initial value = 0xFFFF
 */
public class Crc16 {
	
	private int crc;

	public Crc16(){
		crc = 0xffff;
	}
		
	/**
	 * Returns this so calls can chain. State carries across calls, so update(a) then update(b)
	 * equals a single update over a followed by b.
	 */
	public Crc16 update( byte[] data ){

		for( int i =0; i < data.length; i++ ){
			// Swap the bytes
			crc = (crc << 8 | crc >>> 8) & 0xffff;
			crc = crc ^ (data[i] & 0xff);
			
			crc = crc ^ ((crc & 0xff) >> 4);
			crc = crc ^ (crc << 12) & 0xffff;
			crc = crc ^ ((crc & 0xff) << 5) & 0xffff;
		}

        return this;
	}
	
	
	public int getValue(){
		return this.crc & 0xffff;
	}
}
