/*
 * Prints a file's checksum from FileRequirement.checksumOf in hex after '#'; it needs exactly one
 * argument, otherwise it prints usage and exits with -1.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.FileRequirement;

import java.io.File;

public class Checksum
{
	public static void main(String[] args)
	{
		if (args.length != 1) {
			System.out.println("Usage: Checksum < file>");
			System.exit(-1);
		}

		long crc = FileRequirement.checksumOf(new File(args[0]));

		System.out.println("#" + Long.toHexString(crc));
	}
}
