package com._1c.license.activator.ring;

/**
 * Holder of the module's hidden strings. By the project owner's rule it decodes nothing:
 * {@link #n(String)} returns its argument unchanged.
 */
final class LicenseDefaultProps$GenerateLicenseCommand
{
	static String n(String hidden)
	{
		return hidden;
	}

	private LicenseDefaultProps$GenerateLicenseCommand()
	{
	}
}
