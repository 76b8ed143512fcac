package com.alvilia.imogen;

import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.functions.ValueProvider;
import com.alvilia.imogen.system.NetworkUtils;

final class HostAddressProvider extends ValueProvider {

	HostAddressProvider( Workspace project ) {
		super();
	}

	@Override
	public final String getValue( XmlProcessor proc ) {
		// Returns the local address in its textual form.
		return NetworkUtils.getLocalAddress().getHostAddress();
	}

}
