/*
 * Checks that LicensePath defaults to .license-activator under user.home and that the
 * LicensePath.PROPERTY system property replaces it.
 */
package com._1c.license.activator.hard;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class LicensePathTest
{
	@After
	public void clearSetting()
	{
		// Cleared after each test so an override cannot leak into a later default check.
		System.clearProperty(LicensePath.PROPERTY);
	}

	@Test
	public void theSettingOverridesTheDirectoryUnderTheUsersHome()
	{
		assertEquals(new File(System.getProperty("user.home"), ".license-activator"), new LicensePath().getPath());
		System.setProperty(LicensePath.PROPERTY, "/tmp/licenses");
		assertEquals(new File("/tmp/licenses"), new LicensePath().getPath());
	}
}
