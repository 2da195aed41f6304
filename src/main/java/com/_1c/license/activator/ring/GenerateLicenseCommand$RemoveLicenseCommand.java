package com._1c.license.activator.ring;

/**
 * Holder of the module's hidden strings. By the project owner's rule it decodes nothing:
 * {@link #k(String)} returns its argument unchanged.
 */
final class GenerateLicenseCommand$RemoveLicenseCommand
{
	static String k(String hidden)
	{
		return hidden;
	}

	private GenerateLicenseCommand$RemoveLicenseCommand()
	{
	}
}
