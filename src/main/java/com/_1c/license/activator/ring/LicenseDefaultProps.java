package com._1c.license.activator.ring;

/**
 * Параметры по умолчанию.
 */
abstract class LicenseDefaultProps
{

	public static final String PIN_PARAM = GenerateLicenseCommand$RemoveLicenseCommand.k("");

	public static final String REQUEST_PARAM = GenerateLicenseCommand$RemoveLicenseCommand.k("");

	public static final String LICENSE_PARAM = GenerateLicenseCommand$RemoveLicenseCommand.k("");

	public static final String LICENSE_NAME_PARAM = GenerateLicenseCommand$RemoveLicenseCommand.k("");

	public static final String SIGN_PUBLIC_KEY = GenerateLicenseCommand$RemoveLicenseCommand.k("");

	public static LicenseDefaultProps$IMessagesList getMessages()
	{
		return LicenseDefaultProps$IMessagesList.Messages;
	}

	/**
	 * Не позволяем создавать экземпляры класса
	 */
	private LicenseDefaultProps()
	{

	}

}
