/*
 * Runs the whole activation. It reads the request text from the request file or standard input,
 * passes it to the licensing center, merges request and response into license text, and adds that
 * text to the storage directory together with the request time. The directory defaults through
 * LicensePath when path is not given. Any failure along the way becomes one CommandFailedException
 * carrying the activate message.
 */
package com._1c.license.activator.ring;

import com._1c.license.activator.hard.LicensePath;
import com._1c.license.activator.storage.LicenseStorage;
import com._1c.ring.framework.context.IFrameworkLogger;
import com._1c.ring.framework.definition.CommandFailedException;
import com._1c.ring.framework.definition.ICommand;
import com._1c.ring.framework.definition.NamedParam;

import java.io.File;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Отправляет запрос в Центр лицензирования, составляет лицензию из его ответа и добавляет её в хранилище.
 * <br><br>
 * Параметры:
 * <ul>
 * <li><b>request</b> - файл запроса. Если не указан, чтение будет произведено из stdin.</li>
 * <li><b>path</b> - каталог хранилища лицензий.</li>
 * </ul>
 */
public final class ActivateLicenseCommand implements ICommand<String>
{
	@NamedParam(name = "request")
	private File request;

	@NamedParam(name = "path")
	private File path;

	@Inject
	private IFrameworkLogger logger;

	@Nonnull
	@Override
	public Optional<String> execute() throws CommandFailedException
	{
		ActivateLifecycle lifecycle = new ActivateLifecycle(logger, System.in, System.out);
		LicenseDefaultProps.IMessagesList messages = LicenseDefaultProps.getMessages();
		try
		{
			String requestText = lifecycle.readRequest(request);
			// The same request text is both sent and merged, so the license keeps exactly the
			// request fields that were sent, without serial and PINs.
			String license = lifecycle.generateLicense(requestText, lifecycle.acquire(requestText));
			// The default is stored into the field, so a reused command instance keeps that
			// directory.
			if (path == null)
				path = new LicensePath().getPath();
			// The license is parsed back only to obtain its request time for addLicense.
			// generateLicense has already rejected requests without a time, so getRequest is
			// non-null here.
			new LicenseStorage(path).addLicense(lifecycle.parseLicense(license).getRequest().getTime(), license);
			return Optional.of(messages.license_added());
		}
		catch (Exception e)
		{
			throw new CommandFailedException(messages.activate_exception(), e);
		}
	}

	@Override
	public String getDescription()
	{
		return LicenseDefaultProps.getMessages().use_system_in(LicenseDefaultProps.getMessages().description_activate(),
			LicenseDefaultProps.REQUEST_PARAM);
	}

	@Override
	public String getParameterDescription(String name)
	{
		switch (name)
		{
			case "request":
				return LicenseDefaultProps.getMessages().maybe_system_in_request_file(
					LicenseDefaultProps.getMessages().file_request());
			case "path":
				return LicenseDefaultProps.getMessages().path();
			default:
				return null;
		}
	}
}
