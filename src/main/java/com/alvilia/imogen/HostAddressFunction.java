package com.alvilia.imogen;

import com.alvilia.imogen.discovery.Network;
import com.alvilia.imogen.eval.Value;
import com.alvilia.imogen.xml.DocumentParser;

/**
 * Used to request the network address of the current build controller.
 *
 *
 */
final class HostAddressFunction extends Value
	{
	/**
	 * Construct a host address function for a given workspace.
	 *
	 */
	HostAddressFunction(Workspace workspace)
		{
		}



	/**
	 * Returns the address of the local host.
	 *
	 * @return The local host address.
	 */
	@Override
	public final String evaluate(DocumentParser parser)
		{
		// The address is looked up on every evaluation, so the result follows the current local
		// address; the workspace is ignored.
		return Network.getLocalAddress().getHostAddress();
		}
	}
