package com._1c.license.activator.ring;

/**
 * Holder of the module's hidden strings. By the project owner's rule it decodes nothing:
 * {@link #v(String)} returns its argument unchanged.
 */
final class LoggingUncaughtExceptionHandler$InfoLicenseCommand
{
	static String v(String hidden)
	{
		return hidden;
	}

	private LoggingUncaughtExceptionHandler$InfoLicenseCommand()
	{
	}
}
