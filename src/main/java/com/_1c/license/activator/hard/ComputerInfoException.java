package com._1c.license.activator.hard;

/**
 * Не удалось получить сведения о компьютере.
 */
public class ComputerInfoException extends RuntimeException
{
	public ComputerInfoException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
