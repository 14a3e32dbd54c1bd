/*
 * Parses firmware text lines into FirmwareBlocks and then streams them as 20-byte packets.
 * loadLines hands each line to parseLine. '@' lines open a block at a hex address, ';' lines set
 * checksum, range and encryption fields, 'q' lines are skipped, and other lines supply hex bytes
 * that fill blocks; when a block is full, the bytes spill into a new block 1024 bytes further on.
 * After loading, reset() must be called to rewind the blocks and select the first. writeNextPacket
 * then emits start, data and end packets for each block in turn, followed by a single
 * end-of-transfer packet.
 */
package com.ralrevio.connector.firmware;

import com.ralrevio.connector.packets.firmware.FCP_Packet.FCP_OpCode;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import logging.Logger2;

public class FirmwareTransfer {

	private static final Logger2 logger = new Logger2("WBFirmware");

	private ArrayList<FirmwareBlock> blocks = new ArrayList<FirmwareBlock>(32);
	private FirmwareBlock currentBlock = null;
	private int fullStartA;
	private int fullStartB;
	private int fullEndA;
	private int fullEndB;
	private int blockIndex = 0;
	private char packetIndex;
	private int checksumA = 0;
	private int checksumB = 0;
	private int checksumIv = 0;
	private int checksumAExt = 0;
	private int checksumBExt = 0;
	private boolean encrypted;
	private boolean endSent;
	private int bootloadCommandVersion = 0;
	
	/**
	 * Opcode plus five 16-bit little-endian values, 11 bytes in all. Version 2 or higher sends
	 * checksums A and B, the iv checksum and both extended checksums. Lower versions send the
	 * full-range starts and ends, with the iv checksum between them.
	 */
	private int encodeEndOfTransfer(byte[] outBuf)
	{
		logger.verbose("encodeEndOfTransferMessage" + bootloadCommandVersion + " csa: " + checksumA + ", csb: " + checksumB + ", civ: " + checksumIv);
		int offset = 0;
		outBuf[offset++] = FCP_OpCode.END_TRANSFER.getCode();		
		if (bootloadCommandVersion >= 2)
		{
			outBuf[offset++] = (byte)checksumA;
			outBuf[offset++] = (byte)(checksumA >> 8);
			outBuf[offset++] = (byte)checksumB;
			outBuf[offset++] = (byte)(checksumB >> 8);
			outBuf[offset++] = (byte)checksumIv;
			outBuf[offset++] = (byte)(checksumIv >> 8);
			outBuf[offset++] = (byte)checksumAExt;
			outBuf[offset++] = (byte)(checksumAExt >> 8);
			outBuf[offset++] = (byte)checksumBExt;
			outBuf[offset++] = (byte)(checksumBExt >> 8);			
		}
		else
		{
			outBuf[offset++] = (byte)fullStartA;
			outBuf[offset++] = (byte)(fullStartA >> 8);
			outBuf[offset++] = (byte)fullStartB;
			outBuf[offset++] = (byte)(fullStartB >> 8);
			outBuf[offset++] = (byte)checksumIv;
			outBuf[offset++] = (byte)(checksumIv >> 8);
			outBuf[offset++] = (byte)fullEndA;
			outBuf[offset++] = (byte)(fullEndA >> 8);
			outBuf[offset++] = (byte)fullEndB;
			outBuf[offset++] = (byte)(fullEndB >> 8);
		}
		return offset;
	}
	
	private long parseHexAddress(String line)
	{
		String num = line.substring(1,line.length());
		return Long.parseLong(num, 16);
	}
	
	/**
	 * During loading, blockIndex counts the blocks added. reset() sets it back to 0 before
	 * sending.
	 */
	private FirmwareBlock addBlock(long address)
	{
		FirmwareBlock block = new FirmwareBlock(address);
		blocks.add(block);
		++blockIndex;
		return currentBlock = block;	
	}
	
	private void writeByte(byte b)
	{
		if (currentBlock.hasSpace())
		{
			currentBlock.write(b);
		}
		else
		{
			long address = currentBlock.getAddress() + 1024;
			addBlock(address);
			currentBlock.write(b);
		}
	}

	
	/* Header line: "; <key>: <lo> <hi> [<lo> <hi>]" with hex bytes,
	   holding checksums, full ranges or the encryption flag. */
	private boolean parseHeaderLine(String line)
	{	   
		// Tokens 2 and 3 are the low and high hex bytes of the value, so "; a: 34 12" gives
		// 0x1234. A second value, when present, comes from tokens 4 and 5.
		String[] tokens = line.split(" ");
		if (tokens.length > 3)
		{	   	   
			if(tokens[2].length() == 2 && tokens[3].length() == 2)
			{
			char b1 = (char) Integer.parseInt(tokens[2], 16);
			char b2 = (char) Integer.parseInt(tokens[3], 16);
			b2 <<= 8;
			char v = (char)(b2 | b1);
			
			if(tokens[1].equals("a:")) {
				checksumA = v;		
				if (tokens.length > 5)
				{
					if(tokens[4].length() == 2 && tokens[5].length() == 2)
					{
						b1 = (char) Integer.parseInt(tokens[4], 16);
						b2 = (char) Integer.parseInt(tokens[5], 16);
						b2 <<= 8;
						checksumAExt = (char)(b2 | b1);
					}
				}
			}
			else if(tokens[1].equals("b:")) {
				checksumB = v;
				if (tokens.length > 5)
				{
					if(tokens[4].length() == 2 && tokens[5].length() == 2)
					{
						b1 = (char) Integer.parseInt(tokens[4], 16);
						b2 = (char) Integer.parseInt(tokens[5], 16);
						b2 <<= 8;
						checksumBExt = (char)(b2 | b1);
					}
				}
			}
			else if(tokens[1].equals("i:") ||tokens[1].equals("v:")) {
				checksumIv = v;
			}
			else if(tokens[1].equals("a_enc:")) {
				encrypted = true;
			}
			else if(tokens[1].equals("b_enc:")) {
				encrypted = true;
			}
			else if(tokens[1].equals("a_full:")) {
				// The range start is the first pair of bytes and the range end is the pair in
				// tokens 4 and 5.
				fullStartA = v;
				b1 = (char) Integer.parseInt(tokens[4], 16);
				b2 = (char) Integer.parseInt(tokens[5], 16);
				b2 <<= 8;
				fullEndA = (char)(b2 | b1);
			}
			else if(tokens[1].equals("b_full:")) {
				fullStartB = v;
				b1 = (char) Integer.parseInt(tokens[4], 16);
				b2 = (char) Integer.parseInt(tokens[5], 16);
				b2 <<= 8;
				fullEndB = (char)(b2 | b1);
			}
			else {
				return false;
			}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only two-character tokens are parsed and written as bytes. A line made only of spaces splits
	 * into no tokens, returns false and stops the load.
	 */
	private boolean parseDataLine(String line)
	{
		String[] tokens = line.split(" ");
		if (tokens.length > 0)
		{
			for (String token : tokens)
			{
				if (token.length() == 2)
				{
					byte b = (byte) Integer.parseInt(token, 16);
					writeByte(b);
				}
			}
			return true;
		}
		return false;		
	}
	
	private boolean isVersionLine(String line)
	{
		String[] tokens = line.split(" ");
		if (tokens.length > 2)
		{
			String vers = tokens[2];
			tokens = vers.split("\\."); // Dot needs to be escaped.
			return tokens.length > 3;
		}
		return false;
	}
	private boolean parseLine(String line)
	{
		boolean success = false;
		
		if (line.length() > 0)
		{
			switch(line.charAt(0))
			{
				case 'q':
				// Ignored
					success = true;
					break;
				case '@':
					long address = parseHexAddress(line);
					// addBlock already sets currentBlock. The comparison confirms that the new
					// block holds the parsed address.
					success = (currentBlock = addBlock(address)).getAddress() == address;
					break;
				case ';':
					if (line.startsWith("; v:")) 
					{
						isVersionLine(line);
					}
					else
					{
						parseHeaderLine(line);
					}
					// Header lines never fail the load
					success = true;
					break;
				default:
					success = parseDataLine(line);
					break;
			}
		}
		return success;
	}
	
	boolean loadLines(List<String> lines)
	{
		boolean success = lines.size() > 0;
		if (!success) return false;
		for (String line : lines) 
		{
			// Empty lines are skipped, and the first line that fails stops the loop and makes the
			// load return false.
			if (line.length() != 0 && !(success = parseLine(line)))
				break;
		}
		return success;
	}

	/**
	 * Builds one packet per call and returns its opcode, or NULL when nothing is left. A data
	 * packet is the opcode, the packet index and up to 18 bytes, so a 1024-byte block takes 57
	 * data packets (56 × 18 = 1008, plus 16).
	 */
	public byte writeNextPacket(ByteBuffer buf) {
		byte[] outBuf = new byte[20];
		byte type = FCP_OpCode.NULL.getCode();
		int offset = 0;
		
		if (currentBlock.hasUnread()) 
		{
			if (!currentBlock.isStarted())
			{
					logger.verbose("encodeDataPacket block start", currentBlock.getAddress());
					offset = currentBlock.writeStart(outBuf);
					packetIndex = 0;
					type = FCP_OpCode.DATA_BLOCK_START.getCode();
			}
			else
			{
				logger.verbose("encodeDataPacket packet", (int) packetIndex);
				
				outBuf[0] = FCP_OpCode.DATA_PACKET.getCode();
				outBuf[1] = (byte)packetIndex++;
				offset = 2 + currentBlock.read(18, outBuf, 2);
				
				type = FCP_OpCode.DATA_PACKET.getCode();

			}
		}
		else if (!currentBlock.isEnded())
		{
			logger.verbose("encodeDataPacket end of block", blockIndex , currentBlock.size() );
			offset = currentBlock.writeEnd(outBuf);				
			type = FCP_OpCode.DATA_BLOCK_END.getCode();
		}
		else if (blockIndex < blocks.size() - 1)
		{
			++blockIndex;
			currentBlock = blocks.get(blockIndex);
			packetIndex = 0;
			logger.verbose("encodeDataPacket new block", blockIndex, currentBlock
					.getAddress());
			offset = currentBlock.writeStart(outBuf);
			packetIndex = 0;
			type = FCP_OpCode.DATA_BLOCK_START.getCode();
		}
		else if (!endSent)
		{
			logger.verbose("encodeDataPacket end of transfer");
			offset = encodeEndOfTransfer(outBuf);
			endSent = true;
			type = FCP_OpCode.END_TRANSFER.getCode();
		}
		else
			logger.verbose("encodeDataPacket nothing to load", blocks.size(), blockIndex);
		
		// All 20 bytes of the array are copied, and the position is then set to the packet length.
		// That position marks the end of the meaningful bytes only when buf started at position 0.
		if (offset > 0)
		{
			for (int i = 0; i < 20; ++i)
				buf.put(outBuf[i]);
		}
		
		((Buffer) buf).position(offset);
		
		return type;
	}

	/**
	 * Returns false and changes nothing when no blocks were loaded.
	 */
	public boolean reset() {
		boolean success = blocks.size() > 0;
		if (success)
		{
			for (FirmwareBlock block : blocks) 
				block.reset();

			currentBlock = blocks.get(0);
			blockIndex = 0;
			packetIndex = 0;
			endSent = false;
		}
		return success;
	}

	public void setBootloadCommandVersion(byte bootloadCommandVersion) {
		logger.debug("setBootloadCommandVersion", bootloadCommandVersion);
		this.bootloadCommandVersion = bootloadCommandVersion;
	}

	public long getFirstBlockAddress() {
		return blocks.size() > 0 ? blocks.get(0).getAddress() : 0;
	}

	
	/**
	 * With 4 blocks and blockIndex 2, this gives 200 / 4 = 50. With no blocks, the division by
	 * zero throws ArithmeticException.
	 */
	public int getProgress() {
		return (blockIndex * 100) / blocks.size();
	}

	public byte getEncryptedFlag() {
		return (encrypted)? (byte)1 : (byte)0;
	}

	/**
	 * Turns false once the end-of-transfer packet has been written.
	 */
	public boolean hasMoreData() {
		return blocks.size() > 0 && !endSent;
	}
}
