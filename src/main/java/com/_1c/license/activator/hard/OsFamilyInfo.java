/*
 * Maps the os.name property to an OsFamily by lower-cased prefix. "Windows 11" gives WINDOWS and
 * "Mac OS X" gives MAC_OS, while an absent or unrecognised name gives OTHER.
 */
package com._1c.license.activator.hard;

import java.util.Locale;

/**
 * Определяет семейство операционной системы по свойству os.name.
 */
public final class OsFamilyInfo
{
	public OsFamily getOsFamily()
	{
		// Locale.ROOT keeps the lower-casing independent of the default locale, so the prefix
		// tests behave the same everywhere.
		String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (name.startsWith("windows"))
			return OsFamily.WINDOWS;
		if (name.startsWith("linux"))
			return OsFamily.LINUX;
		if (name.startsWith("mac"))
			return OsFamily.MAC_OS;
		return OsFamily.OTHER;
	}
}
