package com.ralrevio.connector.util.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import logging.Logger2;

/**
 * Helper for file io operations.
 */
public class FileReader {
	
	private static final Logger2 log = new Logger2("FileReader");

	public enum ReadLinesResult {
		FILE_NOT_FOUND,
		IO_ERROR,
		SUCCESS
	}
	
	/**
	 * Add all the lines inside file to the list.
	 * @param file The file to read.
	 * @param lines The list to 'fill.'
	 * @return the outcome of the read
	 */
	public static ReadLinesResult readLines(File file, List<String> lines) {
		BufferedReader br = null;
		ReadLinesResult result;
		try {
			// Uses the platform default charset; readLine strips line endings.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
			
			result = ReadLinesResult.SUCCESS;
		} catch (FileNotFoundException e) {
			log.d("readLines", e.getMessage());
			e.printStackTrace();
			result = ReadLinesResult.FILE_NOT_FOUND;
		} catch (IOException e) {
			log.d("readLines", e.getMessage());
			e.printStackTrace();
			result = ReadLinesResult.IO_ERROR;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					log.warn("readLines ignoring exception", e.getMessage());
					e.printStackTrace();
				}
			}

		}
		return result;
	}
	
}
