/*
 * Stand-in for the command host's failure of a command; the host exits with its code.
 */
package com._1c.ring.framework.definition;

public class CommandFailedException extends RuntimeException
{
	private final int exitCode;

	public CommandFailedException(String message)
	{
		this(1, message);
	}

	public CommandFailedException(String message, Throwable cause)
	{
		super(message, cause);
		this.exitCode = 1;
	}

	public CommandFailedException(int exitCode, String message)
	{
		super(message);
		this.exitCode = exitCode;
	}

	public int getExitCode()
	{
		return exitCode;
	}
}
