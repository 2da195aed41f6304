/*
 * Shared machinery for the commands: console prompts and input, UTF-8 files, collection of
 * computer resources, the call to the licensing center, and conversion between the data types and
 * java.util.Properties text. formatRequest writes a request with serial and PINs. generateLicense
 * parses a request and a response with the same parseLicense and writes a license with the
 * request, box.* keys and sign, but no serial or PINs. Only non-null values become keys, and
 * parseLicense turns absent keys back into null.
 */
package com._1c.license.activator.ring;

import com._1c.license.activator.data.BoxInfo;
import com._1c.license.activator.data.CustomerInfo;
import com._1c.license.activator.data.LicensePermit;
import com._1c.license.activator.data.LicenseRequest;
import com._1c.license.activator.hard.CompResource;
import com._1c.license.activator.hard.ComputerInfo;
import com._1c.license.activator.hard.ComputerInfoException;
import com._1c.license.activator.hard.OsFamilyInfo;
import com._1c.license.center.LicensingCenter;
import com._1c.ring.framework.context.IFrameworkLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Properties;
import java.util.Set;

/**
 * Общая работа команд: ввод пользователя, файлы, сведения о компьютере, обращение к Центру лицензирования
 * и формат файлов запроса, ответа и лицензии (пары ключ=значение java.util.Properties).
 * <br><br>
 * Запрос: time, customer.*, computer.*, serial, pin, previousPin. Ответ: box.*, sign.
 * Лицензия: запрос без serial и PIN-кодов, box.* и sign.
 */
final class ActivateLifecycle
{
	/**
	 * The presence of this key alone decides whether parseLicense builds a request part.
	 */
	private static final String TIME = "time";

	private static final String SIGN = "sign";

	/**
	 * The prefix keeps its trailing dot, so computer.cpu maps to the resource name cpu both when
	 * writing and when reading.
	 */
	private static final String COMPUTER = "computer.";

	private final IFrameworkLogger logger;

	/**
	 * Shared by readInput and readLine. readInput consumes it to the end of the stream, so later
	 * reads on it get nothing.
	 */
	private final InputStream in;

	private final PrintStream out;

	ActivateLifecycle(IFrameworkLogger logger, InputStream in, PrintStream out)
	{
		this.logger = logger;
		this.in = in;
		this.out = out;
	}

	/**
	 * Выводит приглашение и читает весь ввод пользователя.
	 */
	String readInput(String prompt) throws IOException
	{
		out.print(prompt);
		out.flush();
		// Reads until end of stream, so console input ends only at an end-of-file signal, not at
		// the first newline.
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Выводит приглашение и читает строку ввода пользователя.
	 */
	String readLine(String prompt) throws IOException
	{
		out.print(prompt);
		out.flush();
		// Returns the first line without its terminator, or null when the stream is already at its
		// end.
		return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
	}

	/**
	 * Читает запрос из файла или, если файл не задан, из ввода пользователя.
	 */
	String readRequest(File request) throws IOException
	{
		// A null file selects standard input, which must then carry the whole request text up to
		// end of stream.
		return request == null
			? readInput(LicenseDefaultProps.getMessages().waiting_system_in()) : readFile(request);
	}

	String readFile(File file) throws IOException
	{
		// Malformed UTF-8 makes this throw a MalformedInputException, an IOException.
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}

	void writeFile(File file, String content) throws IOException
	{
		// Creates the file or truncates an existing one before writing.
		Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
	}

	/**
	 * Отправляет запрос лицензии в Центр лицензирования.
	 *
	 * @return ответ Центра лицензирования
	 */
	String acquire(String request) throws IOException
	{
		logger.debug("Sending the license request to the Licensing Center");
		// The response text is returned unchanged, for generateLicense to parse.
		return new LicensingCenter().acquire(request);
	}

	/**
	 * @return ресурсы этого компьютера: семейство и архитектура ОС, число процессоров, имя узла и MAC-адреса
	 */
	ComputerInfo getComputerInfo()
	{
		Set<CompResource> resources = new HashSet<>();
		resources.add(new CompResource("os", new OsFamilyInfo().getOsFamily().name()));
		resources.add(new CompResource("arch", System.getProperty("os.arch")));
		// The count of processors currently available to this JVM, stored as text such as "8".
		resources.add(new CompResource("cpu", String.valueOf(Runtime.getRuntime().availableProcessors())));
		try
		{
			resources.add(new CompResource("host", InetAddress.getLocalHost().getHostName()));
			// Loopback interfaces and interfaces without a hardware address are skipped. Each
			// remaining one becomes mac.<interface name> with lower-case hex joined by colons, so
			// bytes 00 1A 2B 3C 4D 5E give 00:1a:2b:3c:4d:5e.
			for (NetworkInterface network : NetworkInterface.networkInterfaces().toArray(NetworkInterface[]::new))
			{
				byte[] address = network.getHardwareAddress();
				if (!network.isLoopback() && address != null && address.length > 0)
					resources.add(new CompResource("mac." + network.getName(), HexFormat.ofDelimiter(":").formatHex(address)));
			}
		}
		catch (IOException e)
		{
			// Host lookup and interface enumeration throw IOException subtypes. Either failure
			// aborts the whole collection instead of returning a partial set.
			throw new ComputerInfoException("Cannot read the computer's network data", e);
		}
		return new ComputerInfo(resources);
	}

	/**
	 * @return текст файла запроса лицензии
	 */
	String formatRequest(LicenseRequest request, String serial, String pin, String previousPin) throws IOException
	{
		// A null serial, pin or previousPin is simply left out, the same as any null request
		// field.
		Properties properties = new Properties();
		putRequest(properties, request);
		put(properties, "serial", serial);
		put(properties, "pin", pin);
		put(properties, "previousPin", previousPin);
		return store(properties);
	}

	/**
	 * Разбирает лицензию, ответ или запрос: части, которых в тексте нет, равны null.
	 */
	LicensePermit parseLicense(String content) throws IOException
	{
		Properties p = new Properties();
		// load accepts any Properties text, so an empty string yields a permit whose request, box
		// and sign are all null.
		p.load(new StringReader(content));
		LicenseRequest request = null;
		// A non-numeric time makes parseLong throw NumberFormatException, which reaches the
		// command as a failure.
		if (p.getProperty(TIME) != null)
		{
			Set<CompResource> resources = new HashSet<>();
			// Every computer.* key becomes one resource with the prefix stripped, so
			// computer.cpu=8 gives name cpu and value 8.
			for (String key : p.stringPropertyNames())
				if (key.startsWith(COMPUTER))
					resources.add(new CompResource(key.substring(COMPUTER.length()), p.getProperty(key)));
			request = new LicenseRequest(new CustomerInfo(p.getProperty("customer.firstName"),
				p.getProperty("customer.middleName"), p.getProperty("customer.lastName"),
				p.getProperty("customer.email"), p.getProperty("customer.enterprise"),
				p.getProperty("customer.country"), p.getProperty("customer.zipCode"), p.getProperty("customer.state"),
				p.getProperty("customer.area"), p.getProperty("customer.town"), p.getProperty("customer.street"),
				p.getProperty("customer.house"), p.getProperty("customer.building"), p.getProperty("customer.room")),
				new Date(Long.parseLong(p.getProperty(TIME))), new ComputerInfo(resources));
		}
		BoxInfo box = null;
		// A box is built when any box.* key exists, so a response carrying only box.descr still
		// gives a BoxInfo whose other fields are null.
		if (p.stringPropertyNames().stream().anyMatch(key -> key.startsWith("box.")))
		{
			String releaseDate = p.getProperty("box.releaseDate");
			box = new BoxInfo(releaseDate == null ? null : new Date(Long.parseLong(releaseDate)),
				p.getProperty("box.descr"), p.getProperty("box.serial"), p.getProperty("box.code"));
		}
		// sign is read from any kind of text. A request has none, so its sign is null.
		return new LicensePermit(request, box, p.getProperty(SIGN));
	}

	/**
	 * Составляет лицензию из запроса и ответа Центра лицензирования на него.
	 *
	 * @return текст лицензии
	 */
	String generateLicense(String request, String response) throws IOException
	{
		// Only the request part of the first text is used, so its serial and PINs are dropped.
		// From the response only box and sign are used, and any request keys in it are ignored.
		LicenseRequest licenseRequest = parseLicense(request).getRequest();
		LicensePermit answer = parseLicense(response);
		// A request without time or a response without sign is rejected. A response without box.*
		// keys is still accepted and gives a license without box data.
		if (licenseRequest == null || answer.getSign() == null)
			throw new IOException("Not a license request and a license response");
		Properties properties = new Properties();
		putRequest(properties, licenseRequest);
		BoxInfo box = answer.getBox();
		if (box != null)
		{
			// Stored as epoch milliseconds, the form parseLicense reads back with parseLong.
			put(properties, "box.releaseDate", box.getReleaseDate() == null ? null : box.getReleaseDate().getTime());
			put(properties, "box.descr", box.getDescr());
			put(properties, "box.serial", box.getSerial());
			put(properties, "box.code", box.getCode());
		}
		put(properties, SIGN, answer.getSign());
		// store also writes a leading date comment line, so equal data saved at different moments
		// gives different text. parseLicense skips that line.
		return store(properties);
	}

	private static void putRequest(Properties properties, LicenseRequest request)
	{
		// Writes the same fields that toBytes signs, so a parsed license reproduces the signed
		// bytes. A null customer field is omitted and read back as null, which toBytes treats like
		// an empty one.
		put(properties, TIME, request.getTime().getTime());
		CustomerInfo customer = request.getCustomer();
		put(properties, "customer.firstName", customer.getFirstName());
		put(properties, "customer.middleName", customer.getMiddleName());
		put(properties, "customer.lastName", customer.getLastName());
		put(properties, "customer.email", customer.getEmail());
		put(properties, "customer.enterprise", customer.getEnterprise());
		put(properties, "customer.country", customer.getCountry());
		put(properties, "customer.zipCode", customer.getZipCode());
		put(properties, "customer.state", customer.getState());
		put(properties, "customer.area", customer.getArea());
		put(properties, "customer.town", customer.getTown());
		put(properties, "customer.street", customer.getStreet());
		put(properties, "customer.house", customer.getHouse());
		put(properties, "customer.building", customer.getBuilding());
		put(properties, "customer.room", customer.getRoom());
		// A resource with a null value is skipped by put, so it does not come back from
		// parseLicense.
		for (CompResource resource : request.getComputer().getResources())
			put(properties, COMPUTER + resource.getName(), resource.getValue());
	}

	private static void put(Properties properties, String key, Object value)
	{
		// Null means absent throughout the format. Non-null values go through toString, which
		// turns the Long time into its decimal digits.
		if (value != null)
			properties.setProperty(key, value.toString());
	}

	private static String store(Properties properties) throws IOException
	{
		StringWriter writer = new StringWriter();
		properties.store(writer, null);
		return writer.toString();
	}
}
