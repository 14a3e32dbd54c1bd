/*
 * Buffers up to 1024 bytes of image data for one target address and serves them back as packet
 * content: write appends bytes, writeStart and writeEnd emit the block start and end packets, and
 * read drains the data in order. Because write advances readPos along with the size, remaining()
 * stays zero while the block is filled. reset() rewinds readPos to 0 and clears the started and
 * ended flags, so it must run before read returns any data.
 */
package com.ralrevio.connector.firmware;

import com.ralrevio.connector.packets.firmware.FCP_Packet.FCP_OpCode;

import java.util.ArrayList;

class FirmwareBlock {
	
	private final ArrayList<Byte> data = new ArrayList<Byte>(1024);
	private boolean started;
	private boolean ended;
	private int readPos = 0;
	private final long address;
	
	FirmwareBlock(long address) {
		this.address = address;
	}
	
	
	private int remaining()
	{
		return data.size() > 0 ? data.size() - readPos : 0;
	}
	
	/**
	 * Copies at most count bytes, clamped to what is left, and returns the number copied, which is
	 * 0 once the block is drained.
	 */
	int read(int count, byte[] dst, int dstOffset)
	{  
		int remaining = remaining();
		if (remaining <= count) count = remaining;
		if (count > 0)
		{
			for (int n = 0; n < count; ++n)
			{
				dst[dstOffset + n] = data.get(readPos++); 
			}
		}
		return count;
	}

	
	/**
	 * Start packet: the opcode, then the address little-endian in 4 bytes, 5 bytes in all. For
	 * example, address 0x00012000 is sent as 00 20 01 00.
	 */
	int writeStart(byte[] dst)
	{
		int writePos = 0;
		dst[writePos++] = FCP_OpCode.DATA_BLOCK_START.getCode();
		dst[writePos++] = (byte) address;
		dst[writePos++] = (byte) (address >> 8);
		dst[writePos++] = (byte) (address >> 16);
		dst[writePos++] = (byte) (address >> 24);
		started = true;
		return writePos;
	}
			
	boolean write(byte value)
	{
		boolean success = hasSpace();
		if (success)
		{
			data.add(value);
			readPos++;
		}
		return success;	
	}
	
	/**
	 * End packet: the opcode, then the size as 16-bit little-endian, 3 bytes in all. A full
	 * 1024-byte block is sent as 00 04.
	 */
	int writeEnd(byte[] dst)
	{
		int writePos = 0;
		int size = size();
		dst[writePos++] = FCP_OpCode.DATA_BLOCK_END.getCode();
		dst[writePos++] = (byte) size;
		dst[writePos++] = (byte) (size >> 8);
		ended = true;
		
		return writePos;
	}

	void reset() {
		readPos = 0;
		started = false;
		ended = false;
	}

	private int freeSpace() {
		return 1024 - size();
	}

	boolean hasUnread() {
		return remaining() > 0;
	}

	boolean hasSpace() {
		return freeSpace() > 0;		
	}

	int size() {
		return data.size();
	}


	boolean isEnded() {
		return ended;
	}


	boolean isStarted() {
		return started;
	}


	long getAddress()
	{
		return address;
	}


}
