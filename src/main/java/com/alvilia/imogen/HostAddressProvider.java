/*
 * Evaluates to the local host address as text, looked up through NetworkUtils on every evaluation.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.eval.Value;
import com.alvilia.imogen.system.NetworkUtils;

final class HostAddressProvider extends Value {

	HostAddressProvider( Workspace project ) {
		super();
	}

	@Override
	public final String evaluate( DocumentParser proc ) {
		// Returns the local address in its textual form.
		return NetworkUtils.getLocalAddress().getHostAddress();
	}

}
