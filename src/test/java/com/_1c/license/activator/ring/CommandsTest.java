/*
 * Runs each license command end to end through a freshly configured LicenseActivatorModule and
 * Launcher option parsing, against temporary files. Stored licenses are written by hand as
 * <name>.lic and <name>.<n>.lic files to check how commands see the store. Request and response
 * files are key=value text, and ActivateLifecycle.parseLicense reads results back so that fields,
 * not raw strings, are compared.
 */
package com._1c.license.activator.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com._1c.license.activator.data.LicensePermit;
import com._1c.license.activator.hard.CompResource;
import com._1c.license.activator.hard.OsFamilyInfo;
import com._1c.ring.framework.Launcher;
import com._1c.ring.framework.definition.CommandFailedException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each command run as the launcher runs it: through the module's registration, with its options.
 */
public class CommandsTest
{
	/**
	 * Minimal request: time in epoch milliseconds, a last name, the OS as the only computer
	 * resource, a serial and a pin; the generate test reads the time, name and OS back and expects
	 * the pin to be gone.
	 */
	private static final String REQUEST = "time=1000\ncustomer.lastName=Petrov\ncomputer.os=LINUX\nserial=1\npin=2\n";

	/**
	 * Box serial and Base64 signature that a generated license must carry unchanged.
	 */
	private static final String RESPONSE = "box.serial=12345\nsign=c2lnbg==\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A new module per call keeps one run's registrations out of the next; the command is found by
	 * its class's simple name and options go in as command-line words.
	 */
	private static Optional<?> run(String command, String... options)
	{
		LicenseActivatorModule module = new LicenseActivatorModule();
		module.configure();
		return Launcher.create(Launcher.find(module, command), List.of(options)).execute();
	}

	private File write(File file, String content) throws IOException
	{
		Files.writeString(file.toPath(), content);
		return file;
	}

	@Test
	public void listShowsTheStoredLicenseNames() throws IOException
	{
		File store = folder.newFolder();
		// An empty store lists as an empty string, not as an empty Optional.
		assertEquals(Optional.of(""), run("ListLicenseCommand", "--path", store.getPath()));
		write(new File(store, "first.lic"), "a");
		write(new File(store, "second.lic"), "b");
		// Names come one per line, joined by the platform line separator, in name order.
		assertEquals(Optional.of("first" + System.lineSeparator() + "second"),
			run("ListLicenseCommand", "--path", store.getPath()));
	}

	@Test
	public void getPrintsTheNewestLicenseOfTheNameOrFailsForAnUnknownOne() throws IOException
	{
		File store = folder.newFolder();
		write(new File(store, "first.lic"), "a");
		write(new File(store, "first.1.lic"), "b");
		// first.1.lic outranks first.lic by its number, so the newest content b is printed.
		assertEquals(Optional.of("b"), run("GetLicenseCommand", "--name", "first", "--path", store.getPath()));
		CommandFailedException e = assertThrows(CommandFailedException.class,
			() -> run("GetLicenseCommand", "--name", "other", "--path", store.getPath()));
		assertEquals("Cannot generate license file. License not found.", e.getMessage());
	}

	@Test
	public void prepareWritesTheRequestWithCustomerPinAndComputer() throws IOException
	{
		File request = new File(folder.getRoot(), "request.txt");
		// Only last name, serial and pin are given; the computer part is collected from the
		// running machine.
		assertEquals(Optional.of("License request file generated."), run("PrepareLicenseCommand", "--lastname",
			"Petrov", "--serial", "12345", "--pin", "4321", "--request", request.getPath()));
		String content = Files.readString(request.toPath());
		assertTrue(content.contains("serial=12345") && content.contains("pin=4321"));
		// The request text parses with parseLicense, so its fields can be read; the lifecycle's
		// collaborators stay null because only parsing is used.
		LicensePermit permit = new ActivateLifecycle(null, null, null).parseLicense(content);
		assertEquals("Petrov", permit.getRequest().getCustomer().getLastName());
		// The expected os value is detected on the machine running the test, so the check holds on
		// any platform.
		assertTrue(permit.getRequest().getComputer().getResources()
			.contains(new CompResource("os", new OsFamilyInfo().getOsFamily().name())));
	}

	@Test
	public void generateJoinsTheRequestAndTheResponseIntoALicense() throws IOException
	{
		File request = write(folder.newFile(), REQUEST);
		File response = write(folder.newFile(), RESPONSE);
		String license = (String) run("GenerateLicenseCommand", "--request", request.getPath(), "--response",
			response.getPath()).get();
		LicensePermit permit = new ActivateLifecycle(null, null, null).parseLicense(license);
		// The request time survives as 1000 ms, the time=1000 of REQUEST.
		assertEquals(1000, permit.getRequest().getTime().getTime());
		assertEquals("Petrov", permit.getRequest().getCustomer().getLastName());
		assertEquals(Set.of(new CompResource("os", "LINUX")), permit.getRequest().getComputer().getResources());
		assertEquals("12345", permit.getBox().getSerial());
		assertEquals("c2lnbg==", permit.getSign());
		// The pin stays in the request and must not reach the license.
		assertFalse(license.contains("pin"));

		// The response file has none of the request's fields, so passing it as the request must
		// fail with the command's generic message.
		CommandFailedException e = assertThrows(CommandFailedException.class, () -> run("GenerateLicenseCommand",
			"--request", response.getPath(), "--response", response.getPath()));
		assertEquals("generate exception", e.getMessage());
	}

	@Test
	public void activateIsRefusedByTheLicensingCenterAndStoresNothing() throws IOException
	{
		File request = write(folder.newFile(), REQUEST);
		File store = new File(folder.getRoot(), "store");
		// The store directory is not created beforehand, and LicensingCenter.acquire throws an
		// IOException for the request.
		CommandFailedException e = assertThrows(CommandFailedException.class,
			() -> run("ActivateLicenseCommand", "--request", request.getPath(), "--path", store.getPath()));
		assertEquals("License activation error.", e.getMessage());
		// The refusal travels as the cause of the command's failure.
		assertTrue(e.getCause().getMessage().contains("refused"));
		// The directory must still be absent, so the command may not open LicenseStorage, whose
		// constructor creates it, before the center answers.
		assertFalse(store.exists());
	}

	@Test
	public void removeDeletesTheNewestLicenseThenStopsAtItsHiddenCallSite() throws IOException
	{
		File store = folder.newFolder();
		File first = write(new File(store, "first.lic"), "a");
		File newest = write(new File(store, "first.1.lic"), "b");
		// The run ends in a LinkageError, yet by then only the newest file, first.1.lic, is
		// deleted and first.lic remains.
		assertThrows(LinkageError.class,
			() -> run("RemoveLicenseCommand", "--name", "first", "--path", store.getPath()));
		assertTrue(first.exists());
		assertFalse(newest.exists());
	}

	@Test
	public void infoPutAcquireAndValidateStopAtTheirHiddenCallSites() throws IOException
	{
		String store = folder.newFolder().getPath();
		String file = write(folder.newFile(), REQUEST).getPath();
		// Each of these four commands is expected to end in a LinkageError given a valid store or
		// request file.
		assertThrows(LinkageError.class, () -> run("InfoLicenseCommand", "--name", "first", "--path", store));
		assertThrows(LinkageError.class, () -> run("PutLicenseCommand", "--license", file, "--path", store));
		assertThrows(LinkageError.class, () -> run("AcquireLicenseCommand", "--request", file));
		assertThrows(LinkageError.class, () -> run("ValidateLicenseCommand", "--name", "first", "--path", store));
	}

	@Test
	public void aRequiredOptionLeftOutFails()
	{
		// The Launcher rejects the missing required --name while setting fields, before the
		// command executes, using its own message.
		CommandFailedException e = assertThrows(CommandFailedException.class,
			() -> run("RemoveLicenseCommand", "--path", folder.getRoot().getPath()));
		assertEquals("Missing required option --name", e.getMessage());
	}
}
