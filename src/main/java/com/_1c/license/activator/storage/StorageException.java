/*
 * Checked failure of a license storage operation, keeping its message and any underlying cause.
 */
package com._1c.license.activator.storage;

/**
 * Ошибка хранилища лицензий.
 */
public class StorageException extends Exception
{
	public StorageException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
