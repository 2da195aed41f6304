/*
 * Stand-in for the Licensing Center, the licence server that answers a license request with a license response.
 * The server can't be had here: this stand-in refuses every request.
 */
package com._1c.license.center;

import java.io.IOException;

public final class LicensingCenter
{
	public String acquire(String request) throws IOException
	{
		throw new IOException("The Licensing Center refused the request (stand-in: it refuses every request).");
	}
}
