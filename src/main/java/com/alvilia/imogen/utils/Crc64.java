/*
 * Computes 64-bit CRC checksums over bytes, longs, booleans, strings and file contents with a
 * table-driven, byte-at-a-time algorithm. Each update method takes the running CRC and returns the
 * next one, so calls chain to checksum several values in a fixed order; the methods at the end
 * just forward to the core routines.
 */
package com.alvilia.imogen.utils;

import com.alvilia.imogen.io.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Crc64
{
	private Crc64()
	{
	}

	/**
	 * Entry i holds the effect of shifting byte i through eight steps, so each input byte then
	 * costs a single lookup.
	 */
	private static final long[] crcTable = new long[256];

	private static final byte[] buffer = new byte[0x10000];

	static
	{
		for (int i = 0; i < 256; i++)
		{
			long crc = i;
			for (int j = 0; j < 8; j++)
			{
				if ((crc & 1) == 1)
					crc = (crc >> 1) ^ 0xd800000000000000l;
				else
					crc >>= 1;
			}
			crcTable[i] = crc;
		}
	}

	private static long updateCrc(final long crc, final byte[] b, final int size)
	{
		long _crc = crc;
		for (int i = 0; i < size; i++)
		{
			// The & 0xff on the index keeps only the byte's low eight bits despite sign extension.
			final long c = b[i];
			_crc = crcTable[(int) (_crc ^ c) & 0xff] ^ (_crc >> 8);
		}
		return _crc;
	}

	public static long updateCrc(final long crc, final long val)
	{
		// Feeds the eight bytes of val from the most significant byte down.
		final long crc1 = crcTable[(int) (crc ^ ((val >> 56) & 0xff)) & 0xff] ^ (crc >> 8);
		final long crc2 = crcTable[(int) (crc1 ^ ((val >> 48) & 0xff)) & 0xff] ^ (crc1 >> 8);
		final long crc3 = crcTable[(int) (crc2 ^ ((val >> 40) & 0xff)) & 0xff] ^ (crc2 >> 8);
		final long crc4 = crcTable[(int) (crc3 ^ ((val >> 32) & 0xff)) & 0xff] ^ (crc3 >> 8);
		final long crc5 = crcTable[(int) (crc4 ^ ((val >> 24) & 0xff)) & 0xff] ^ (crc4 >> 8);
		final long crc6 = crcTable[(int) (crc5 ^ ((val >> 16) & 0xff)) & 0xff] ^ (crc5 >> 8);
		final long crc7 = crcTable[(int) (crc6 ^ ((val >> 8) & 0xff)) & 0xff] ^ (crc6 >> 8);
		return crcTable[(int) (crc7 ^ ((val >> 0) & 0xff)) & 0xff] ^ (crc7 >> 8);
	}

	public static long updateCrc(final long crc, final boolean b)
	{
		// true is fed as the long 1 and false as 0, eight bytes each.
		return updateCrc(crc, b ? 1 : 0);
	}

	public static long updateCrc(final long crc, final String s)
	{
		long _crc = crc;
		for (int i = 0; i < s.length(); i++)
		{
			final char c = s.charAt(i);
			// Each char adds two bytes, low byte first: 'A' feeds 0x41 and then 0x00.
			_crc = crcTable[(int) (_crc ^ ((c >> 0) & 0xff)) & 0xff] ^ (_crc >> 8);
			_crc = crcTable[(int) (_crc ^ ((c >> 8) & 0xff)) & 0xff] ^ (_crc >> 8);
		}

		return _crc;
	}

	public static long checksumFile(final long initialCrc, final File file)
	{
		// The checksum always starts from zero; the initial value is not used.
		long crc = 0;
		InputStream input = null;
		long remainingBytes = file.length();
		try
		{
			// Serialises callers, since they all share the static buffer.
			synchronized (Crc64.class)
			{
				input = new FileInputStream(file);

				// Keep trying to read until there's nothing left to read.
				while (remainingBytes > 0)
				{
					final int count = (int) Math.min(remainingBytes, buffer.length);
					final int bytesRead = input.read(buffer, 0, count);
					// Stops early if the stream ends before file.length() bytes have arrived.
					if (bytesRead < 0)
						break;

					crc = updateCrc(crc, buffer, bytesRead);
					remainingBytes -= bytesRead;
				}
			}
		}
		catch (final IOException e)
		{
			// On a read error, including a missing file, the CRC of the bytes read so far is
			// returned, or 0 if none were read.
			e.printStackTrace();
		}
		finally
		{
			IoUtils.closeQuietly(input);
		}

		return crc;
	}

	public static long updateCrcIgnoreCase(final long crc, final String s)
	{
		long _crc = crc;
		for (int i = 0; i < s.length(); i++)
		{
			// Lowercasing first makes "ABC" and "abc" produce the same CRC.
			final char c = Character.toLowerCase(s.charAt(i));
			_crc = crcTable[(int) (_crc ^ ((c >> 0) & 0xff)) & 0xff] ^ (_crc >> 8);
			_crc = crcTable[(int) (_crc ^ ((c >> 8) & 0xff)) & 0xff] ^ (_crc >> 8);
		}

		return _crc;
	}

	public static long updateLong(final long crc, final long val)
	{
		return updateCrc(crc, val);
	}

	public static long updateString(final long crc, final String text)
	{
		return updateCrc(crc, text);
	}

	public static long updateFile(final long crc, final File file)
	{
		return checksumFile(crc, file);
	}

	public static long updateStringIgnoreCase(final long crc, final String text)
	{
		return updateCrcIgnoreCase(crc, text);
	}
}
