/*
 * Lists the names in the license storage directory, one per line using the platform line
 * separator; no names gives an empty string. The directory defaults through LicensePath, and any
 * failure becomes a CommandFailedException with the list message.
 */
package com._1c.license.activator.ring;

import com._1c.license.activator.hard.LicensePath;
import com._1c.license.activator.storage.LicenseStorage;
import com._1c.ring.framework.definition.CommandFailedException;
import com._1c.ring.framework.definition.ICommand;
import com._1c.ring.framework.definition.NamedParam;

import java.io.File;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Выводит имена хранимых лицензий, по одному в строке.
 * <br><br>
 * Параметры:
 * <ul>
 * <li><b>path</b> - каталог хранилища лицензий.</li>
 * </ul>
 */
public final class ListLicenseCommand implements ICommand<String>
{
	@NamedParam(name = "path")
	private File path;

	@Nonnull
	@Override
	public Optional<String> execute() throws CommandFailedException
	{
		try
		{
			if (path == null)
				path = new LicensePath().getPath();
			return Optional.of(String.join(System.lineSeparator(), new LicenseStorage(path).getNames()));
		}
		catch (Exception e)
		{
			throw new CommandFailedException(LicenseDefaultProps.getMessages().list_exception(), e);
		}
	}

	@Override
	public String getDescription()
	{
		return LicenseDefaultProps.getMessages().description_list();
	}

	@Override
	public String getParameterDescription(String name)
	{
		// path is the only parameter, so every other name gives null.
		return "path".equals(name) ? LicenseDefaultProps.getMessages().path() : null;
	}
}
