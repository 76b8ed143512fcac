/*
 * Scans assembly sources with the C/C++ include scanner, changing only its description.
 */
package com.alvilia.imogen.scanners;

public class AsmScanner extends CppScanner
{
	private static final long serialVersionUID = 1L;
	public AsmScanner()
	{
		super();
	}
	@Override
	public String toString()
	{
		return "Asm Dependency Scanner (AsmScanner)";
	}
}
