/*
 * Builds license text from a request and a licensing center response without contacting the center
 * or touching storage. The request comes from its file or standard input, and the required
 * response comes from its file. ActivateLifecycle.generateLicense merges the two, and the license
 * is returned as the command result. Any failure, including a request without time or a response
 * without sign, becomes a CommandFailedException with the generate message.
 */
package com._1c.license.activator.ring;

import com._1c.ring.framework.context.IFrameworkLogger;
import com._1c.ring.framework.definition.CommandFailedException;
import com._1c.ring.framework.definition.ICommand;
import com._1c.ring.framework.definition.NamedParam;

import java.io.File;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Составляет лицензию из файла запроса и файла ответа Центра лицензирования и выводит её.
 * <br><br>
 * Параметры:
 * <ul>
 * <li><b>request</b> - файл запроса. Если не указан, чтение будет произведено из stdin.</li>
 * <li><b>response</b> - файл ответа.</li>
 * </ul>
 */
public final class GenerateLicenseCommand implements ICommand<String>
{
	@NamedParam(name = "request")
	private File request;

	@NamedParam(name = "response", required = true)
	private File response;

	@Inject
	private IFrameworkLogger logger;

	@Nonnull
	@Override
	public Optional<String> execute() throws CommandFailedException
	{
		ActivateLifecycle lifecycle = new ActivateLifecycle(logger, System.in, System.out);
		try
		{
			// The request is read before the response, so when standard input supplies the
			// request, its prompt appears before the response file is opened.
			return Optional.of(lifecycle.generateLicense(lifecycle.readRequest(request), lifecycle.readFile(response)));
		}
		catch (Exception e)
		{
			throw new CommandFailedException(LicenseDefaultProps.getMessages().generate_exception(), e);
		}
	}

	@Override
	public String getDescription()
	{
		return LicenseDefaultProps.getMessages().use_system_in(LicenseDefaultProps.getMessages().description_generate(),
			LicenseDefaultProps.REQUEST_PARAM);
	}

	@Override
	public String getParameterDescription(String name)
	{
		// Only request and response have descriptions; any other name gives null.
		switch (name)
		{
			case "request":
				return LicenseDefaultProps.getMessages().maybe_system_in_request_file(
					LicenseDefaultProps.getMessages().file_request());
			case "response":
				return LicenseDefaultProps.getMessages().file_response();
			default:
				return null;
		}
	}
}
