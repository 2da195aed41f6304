/*
 * Prints one stored license by name from the storage directory, which defaults through LicensePath
 * when path is not given. Errors while opening or reading storage are wrapped with the get
 * message. A name that is not found fails with the not-found text appended to that message.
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
 * Выводит содержимое хранимой лицензии.
 * <br><br>
 * Параметры:
 * <ul>
 * <li><b>name</b> - имя лицензии.</li>
 * <li><b>path</b> - каталог хранилища лицензий.</li>
 * </ul>
 */
public final class GetLicenseCommand implements ICommand<String>
{
	@NamedParam(name = "name", required = true)
	private String name;

	@NamedParam(name = "path")
	private File path;

	@Nonnull
	@Override
	public Optional<String> execute() throws CommandFailedException
	{
		LicenseDefaultProps.IMessagesList messages = LicenseDefaultProps.getMessages();
		String license;
		try
		{
			// The default is assigned into the field, so a reused instance keeps that directory.
			if (path == null)
				path = new LicensePath().getPath();
			license = new LicenseStorage(path).getLicense(name);
		}
		catch (Exception e)
		{
			throw new CommandFailedException(messages.get_exception(), e);
		}
		// A null from getLicense means no license of that name. The check sits outside the try so
		// that this exception is not caught and wrapped a second time.
		if (license == null)
			throw new CommandFailedException(messages.get_exception() + " " + messages.license_not_found());
		return Optional.of(license);
	}

	@Override
	public String getDescription()
	{
		return LicenseDefaultProps.getMessages().description_get();
	}

	@Override
	public String getParameterDescription(String name)
	{
		switch (name)
		{
			case "name":
				return LicenseDefaultProps.getMessages().license_name();
			case "path":
				return LicenseDefaultProps.getMessages().path();
			default:
				return null;
		}
	}
}
