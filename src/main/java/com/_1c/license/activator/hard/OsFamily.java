package com._1c.license.activator.hard;

/**
 * Семейство операционных систем.
 */
public enum OsFamily
{
	WINDOWS,
	LINUX,
	MAC_OS,
	OTHER
}
