package com._1c.license.activator.hard;

import java.io.File;

/**
 * Каталог хранилища лицензий по умолчанию: значение системного свойства {@value #PROPERTY},
 * если оно задано, иначе каталог .license-activator в домашнем каталоге пользователя.
 */
public final class LicensePath
{
	public static final String PROPERTY = "license.activator.path";

	public File getPath()
	{
		String setting = System.getProperty(PROPERTY);
		if (setting != null && !setting.isEmpty())
			return new File(setting);
		return new File(System.getProperty("user.home"), ".license-activator");
	}
}
