/*
 * Computes a 64-bit table-driven CRC in which each update method takes the running value and
 * returns the new one, so callers chain calls from a seed they choose. The static initializer
 * fills crcTable before any method runs, and each update folds in one byte by shifting the value
 * right 8 bits and XORing the table entry picked by the low byte.
 */
package com.alvilia.imogen.utils;

import com.alvilia.imogen.io.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static utility methods for computing 64-bit CRC hashes of bytes, longs,
 * strings and files.
 */
public final class Crc64
{
	/**
	 * Lookup table for the CRC polynomial.
	 */
	private static final long[] crcTable = new long[256];
	
	/**
	 * Shared buffer for file I/O, guarded by the class lock.
	 */
	private static final byte[] buffer = new byte[65536];
	
	/**
	 * Builds each byte value's entry with eight steps that shift right and XOR in the constant
	 * whenever the low bit is 1.
	 */
	static
	{
		for (long j = 0; j < 256; j ++)
		{
			long r = j;

			for (int k = 0; k < 8; k ++)
			{
				if ((r & 1L) == 1L)
				{
					r = 0xD800000000000000L ^ (r >> 1);
				}
				else
				{
					r >>= 1;
				}
			}

			crcTable[(int) j] = r;
		}
	}
	
	private Crc64()
	{
	}
	
	/**
	 * Updates a CRC with the bytes from buf[0..len-1]
	 */
	private static long updateBytes(long crc, byte buf[], int len)
	{
		for (int i = 0; i < len; i ++)
        {
            // The byte is sign-extended here, but the 0xFF mask below keeps only the low 8 bits of
            // the XOR, so the index stays within 0..255.
            long b = (long)buf[i];
			
            crc = (crc >> 8) ^ crcTable[(int)((crc ^ b) & 0xFF)];
        }
		
		return crc;
	}
	
	public static long updateLong(long crc, long b)
	{
		crc = (crc >> 8) ^ crcTable[(int)((crc ^ ((b >> 0) & 0xffL)) & 0xFFL)];
		crc = (crc >> 8) ^ crcTable[(int)((crc ^ ((b >> 8) & 0xffL)) & 0xFFL)];
		crc = (crc >> 8) ^ crcTable[(int)((crc ^ ((b >> 16) & 0xffL)) & 0xFFL)];
		crc = (crc >> 8) ^ crcTable[(int)((crc ^ ((b >> 24) & 0xffL)) & 0xFFL)];
		crc = (crc >> 8) ^ crcTable[(int)((crc ^ ((b >> 32) & 0xffL)) & 0xFFL)];
		crc = (crc >> 8) ^ crcTable[(int)((crc ^ ((b >> 40) & 0xffL)) & 0xFFL)];
		crc = (crc >> 8) ^ crcTable[(int)((crc ^ ((b >> 48) & 0xffL)) & 0xFFL)];
		crc = (crc >> 8) ^ crcTable[(int)((crc ^ ((b >> 56) & 0xffL)) & 0xFFL)];
		
		return crc;
	}
	
	/**
	 * Updates the given CRC with the bytes from a String
	 */
	public static long updateString(long crc, String text)
	{
		for (int i = 0; i < text.length(); i ++)
        {
            // Each char feeds two bytes, low then high: 'A' (0x0041) folds in 0x41, then 0x00.
            long b = (long)(text.charAt(i) & 0x00FF);
			
            crc = (crc >> 8) ^ crcTable[(int)((crc ^ b) & 0xFF)];
			
			b = (long)((text.charAt(i) >> 8) & 0x00FF);
			
            crc = (crc >> 8) ^ crcTable[(int)((crc ^ b) & 0xFF)];
        }
		
		return crc;
	}
	
	public static long updateFile(long crc, File file)
	{
		InputStream input = null;
		
		long length = file.length();

		try
		{
			// The lock limits the shared buffer to one thread, so files are hashed one at a time.
			synchronized (Crc64.class)
			{
				input = new FileInputStream(file);
				
				while (length > 0)
				{
					// A 150000-byte file is read as 65536, 65536 and 18928 bytes; bytes added
					// after file.length() was taken are ignored.
					int r = (int)Math.min(length, buffer.length);
					
					r = input.read(buffer, 0, r);
					
					if (r < 0)
					{
						break;
					}
					
					crc = updateBytes(crc, buffer, r);
					
					length -= r;
				}
			}
		}
		catch (IOException ex)
		{
			// A read error, or a missing file failing in the FileInputStream constructor, prints a
			// trace and returns the CRC of whatever was read, possibly the seed itself.
			ex.printStackTrace();
		}
		finally
		{
			StreamUtils.closeQuietly(input);
		}
		
		return crc;
	}
	
	public static long updateStringIgnoreCase(long crc, String text)
	{
		for (int i = 0; i < text.length(); i ++)
        {
            // Lowercasing before the two-byte split makes "ABC" and "abc" hash alike.
            char c = Character.toLowerCase(text.charAt(i));
			int b = c & 0x00FF;
			
            crc = (crc >> 8) ^ crcTable[(int)((crc ^ b) & 0xFF)];
			
			b = (c >> 8) & 0x00FF;
			
            crc = (crc >> 8) ^ crcTable[(int)((crc ^ b) & 0xFF)];
        }
		
		return crc;
	}
}
