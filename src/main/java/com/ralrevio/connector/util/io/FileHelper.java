/*
 * Reads a whole file into a byte array sized from File.length(). It returns null instead of
 * throwing when the file is missing or a read fails, and closes any stream it opened.
 */
package com.ralrevio.connector.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import logging.Logger2;

/**
 * Helper for file io operation.
 */
public class FileHelper {
	
	private static final Logger2 log = new Logger2("FileHelper");

	public enum Result {
		FILE_NOT_FOUND,
		IO_ERROR,
		SUCCESS
	}
	
	public static byte[] readBytes(File file) {
		FileInputStream is = null;
		byte[] ans = null;
		try {
			is = new FileInputStream(file);
			// Only a read returning -1 counts as failure. An empty file gives a zero-length array,
			// and reading it returns 0, so an empty array is returned.
			ans = new byte[(int)file.length()];
			if(is.read(ans) == -1)
				throw new IOException("EOF reached while trying to read the whole file");
		    
		} catch (FileNotFoundException e) {
			log.d("readBytes", file, e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			// The array was already allocated before the failure, so it is cleared to signal the
			// error.
			ans = null;
			log.d("readBytes", file, e.getMessage());
			e.printStackTrace();
		} finally { 
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignore) { 
				}
			}
		}
		return ans;
	}

}
