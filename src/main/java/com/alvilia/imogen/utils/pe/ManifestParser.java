/*
 * SAX handler that builds one AssemblyIdentity for each assemblyIdentity element and adds it to a
 * set. It also keeps the most recent name attribute it saw. Callers read both results after
 * parsing ends.
 */
package com.alvilia.imogen.utils.pe;

import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class ManifestParser extends DefaultHandler {
	public AssemblyIdentity[] getIdentities() {
		// Null until at least one assemblyIdentity element has been seen. Entries with equal name
		// and version collapse into one, and the array order follows HashSet iteration.
		if (identities == null) return null;
		return (AssemblyIdentity[]) identities.toArray(new AssemblyIdentity[0]);
	}
	
	public String getManifestName() {
		return manifestName;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals("assemblyIdentity")) {
			String manifestType = null;
			String manifestName = null;
			String manifestVersion = null;
			String manifestProcArch = null;
			String manifestPublicKeyToken = null;

			for (int i = 0; i < attributes.getLength(); i++) {
				String attKey = attributes.getLocalName(i);
				String attVal = attributes.getValue(i);

				if (attKey.equals("type")) manifestType = attVal;
				// Also stored on the parser, so getManifestName returns the name from the last
				// element that had one.
				if (attKey.equals("name")) manifestName = this.manifestName = attVal;
				if (attKey.equals("version")) manifestVersion = attVal;
				if (attKey.equals("processorArchitecture")) manifestProcArch = attVal;
				if (attKey.equals("publicKeyToken")) manifestPublicKeyToken = attVal;
			}

			if (identities == null) identities = new HashSet();

			identities.add(new AssemblyIdentity(
				manifestType,
				manifestName,
				manifestVersion,
				manifestProcArch,
				manifestPublicKeyToken
			));
		}
	}
	
	private HashSet identities;
	private String manifestName;
}
