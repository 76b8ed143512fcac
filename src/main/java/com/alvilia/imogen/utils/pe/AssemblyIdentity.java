/*
 * Holds one assembly identity's five string attributes, set once in the constructor and never
 * changed, and prints them as a labelled list. Equality and hashing use only name and version.
 */
package com.alvilia.imogen.utils.pe;

public final class AssemblyIdentity {
	public AssemblyIdentity(String type, String name, String version, String processorArchitecture, String publicKeyToken) {
		this.type = type;
		this.name = name;
		this.version = version;
		this.processorArchitecture = processorArchitecture;
		this.publicKeyToken = publicKeyToken;
	}

	@Override
	public String toString() {
		return new StringBuilder("assembly: type=")
			.append(type)
			.append(", name=")
			.append(name)
			.append(", version=")
			.append(version)
			.append(", processorArchitecture=")
			.append(processorArchitecture)
			.append(", publicKeyToken=")
			.append(publicKeyToken)
			.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Compares name and version only, either of which may be null; throws if obj is another type.
		if (java.util.Objects.equals(name, ((AssemblyIdentity)obj).name) && java.util.Objects.equals(version, ((AssemblyIdentity)obj).version)) return true;
		else return false;
	}
	
	@Override
	public int hashCode() {
		// Uses only name and version, matching equals, so identities that differ only in type,
		// architecture or token hash alike; for example, name "a" (hash 97) with a null version
		// gives 31 * 97 = 3007.
		return 31 * (name == null ? 0 : name.hashCode()) + (version == null ? 0 : version.hashCode());
	}
	
	private String type;
	private String name;
	private String version;
	private String processorArchitecture;
	private String publicKeyToken;
}
