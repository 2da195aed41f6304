/*
 * Stand-in for the command host's logger, which the host injects into a command's @Inject field.
 */
package com._1c.ring.framework.context;

public interface IFrameworkLogger
{
	void debug(String message);
}
