package com._1c.license.activator.crypt;

/**
 * Не удалось записать подписываемые данные в поток.
 */
public class StreamException extends RuntimeException
{
	public StreamException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
