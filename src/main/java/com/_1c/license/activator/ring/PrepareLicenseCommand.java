/*
 * Builds the license request text. Owner fields and serial come from named parameters, and the PIN
 * is asked for on standard input when not given. It stamps the current time, collects this
 * computer's resources and formats everything with ActivateLifecycle.formatRequest. The text is
 * returned as the command result when no request file is given; otherwise it is written to that
 * file and a short confirmation is returned. Any failure, including unreadable network data,
 * becomes a CommandFailedException with the prepare message.
 */
package com._1c.license.activator.ring;

import com._1c.license.activator.data.CustomerInfo;
import com._1c.license.activator.data.LicenseRequest;
import com._1c.ring.framework.context.IFrameworkLogger;
import com._1c.ring.framework.definition.CommandFailedException;
import com._1c.ring.framework.definition.ICommand;
import com._1c.ring.framework.definition.NamedParam;

import java.io.File;
import java.util.Date;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Составляет запрос лицензии из сведений о владельце, регистрационного номера, PIN-кода и сведений о компьютере.
 * <br><br>
 * Параметры: сведения о владельце, <b>serial</b>, <b>pin</b> (если не указан, ожидается ввод), <b>previousPin</b>
 * и <b>request</b> - файл для запроса. Если не указан, запрос будет выведен в stdout.
 */
public final class PrepareLicenseCommand implements ICommand<String>
{
	@NamedParam(name = "firstname")
	private String firstname;

	@NamedParam(name = "middlename")
	private String middlename;

	@NamedParam(name = "lastname")
	private String lastname;

	@NamedParam(name = "email")
	private String email;

	@NamedParam(name = "enterprise")
	private String enterprise;

	@NamedParam(name = "country")
	private String country;

	@NamedParam(name = "zipCode")
	private String zipCode;

	@NamedParam(name = "state")
	private String state;

	@NamedParam(name = "area")
	private String area;

	@NamedParam(name = "town")
	private String town;

	@NamedParam(name = "street")
	private String street;

	@NamedParam(name = "house")
	private String house;

	@NamedParam(name = "building")
	private String building;

	/**
	 * Passed in the room position of CustomerInfo, so it ends up under customer.room.
	 */
	@NamedParam(name = "apartment")
	private String apartment;

	/**
	 * Written into the request file but neither signed nor carried into the license that
	 * generateLicense builds.
	 */
	@NamedParam(name = "serial")
	private String serial;

	/**
	 * When absent, one line of standard input is read instead. An empty line gives an empty PIN,
	 * and end of input gives null, so no pin key is written.
	 */
	@NamedParam(name = "pin")
	private String pin;

	/**
	 * Never prompted for, and omitted from the request when not given.
	 */
	@NamedParam(name = "previousPin")
	private String previousPin;

	@NamedParam(name = "request")
	private File request;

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
			// The prompt comes before computer data is collected, so a network failure is reported
			// only after the PIN has been typed.
			if (pin == null)
				pin = lifecycle.readLine(messages.in_wait_pin());
			// Argument order follows the CustomerInfo constructor, with apartment in the final
			// room position.
			CustomerInfo customer = new CustomerInfo(firstname, middlename, lastname, email, enterprise, country,
				zipCode, state, area, town, street, house, building, apartment);
			// new Date() stamps the moment of preparation. This time is signed later and is what
			// ActivateLicenseCommand passes to storage with the license.
			String content = lifecycle.formatRequest(
				new LicenseRequest(customer, new Date(), lifecycle.getComputerInfo()), serial, pin, previousPin);
			// Without a file the request text is itself the result, so it can be piped into
			// activate or generate, which read standard input when their request parameter is
			// missing.
			if (request == null)
				return Optional.of(content);
			lifecycle.writeFile(request, content);
			return Optional.of(messages.prepare_ok());
		}
		catch (Exception e)
		{
			throw new CommandFailedException(messages.prepare_exception(), e);
		}
	}

	@Override
	public String getDescription()
	{
		// PIN_PARAM marks pin as the parameter that may come from standard input, unlike the other
		// commands, which use REQUEST_PARAM.
		return LicenseDefaultProps.getMessages().use_system_in(LicenseDefaultProps.getMessages().description_prepare(),
			LicenseDefaultProps.PIN_PARAM);
	}

	@Override
	public String getParameterDescription(String name)
	{
		LicenseDefaultProps.IMessagesList messages = LicenseDefaultProps.getMessages();
		// Case labels must equal the NamedParam names, including apartment rather than room.
		// Unknown names give null.
		switch (name)
		{
			case "firstname":
				return messages.firstname();
			case "middlename":
				return messages.middlename();
			case "lastname":
				return messages.lastname();
			case "email":
				return messages.email();
			case "enterprise":
				return messages.enterprise();
			case "country":
				return messages.country();
			case "zipCode":
				return messages.zipCode();
			case "state":
				return messages.state();
			case "area":
				return messages.area();
			case "town":
				return messages.town();
			case "street":
				return messages.street();
			case "house":
				return messages.house();
			case "building":
				return messages.building();
			case "apartment":
				return messages.apartment();
			case "serial":
				return messages.serial();
			case "pin":
				return messages.maybe_system_in_pin();
			case "previousPin":
				return messages.previousPin();
			case "request":
				return messages.file_request();
			default:
				return null;
		}
	}
}
