package com._1c.license.activator.crypt;

/**
 * Ошибка проверки подписи: неверный ключ или подпись.
 */
public class CryptException extends RuntimeException
{
	public CryptException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
