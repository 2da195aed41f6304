/*
 * Checks LicenseStorage naming, newest-first retrieval and removal in a temporary directory, and
 * that an unreadable directory raises StorageException instead of looking empty.
 */
package com._1c.license.activator.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseStorageTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void licensesOfOneRequestShareANameAndAreRemovedNewestFirstOrAll() throws StorageException
	{
		LicenseStorage storage = new LicenseStorage(new File(folder.getRoot(), "store"));
		Date time = new Date();
		File first = storage.addLicense(time, "one");
		// Same time, same name: the plain .lic already exists, so the second license gets the .1
		// suffix.
		File second = storage.addLicense(time, "two");
		// One hour later formats to a different name, giving a second, separate name.
		File third = storage.addLicense(new Date(time.getTime() + 3_600_000), "three");
		String name = first.getName().replace(".lic", "");
		assertEquals(name + ".1.lic", second.getName());
		assertEquals(Set.of(name, third.getName().replace(".lic", "")), storage.getNames());
		assertEquals("two", storage.getLicense(name));

		// Without all only the highest-numbered file, second, is deleted and returned.
		assertEquals(List.of(second), storage.removeLicense(name, false));
		assertEquals("one", storage.getLicense(name));
		// With .1 gone, this reuses .1, so removing all deletes two files: the .lic and the new
		// .1.lic.
		storage.addLicense(time, "four");
		assertEquals(2, storage.removeLicense(name, true).size());
		assertEquals(Set.of(third.getName().replace(".lic", "")), storage.getNames());
		assertTrue(storage.removeLicense("unknown", true).isEmpty());
	}

	@Test
	public void anUnreadableStorageFailsAndDoesNotLookEmpty() throws StorageException
	{
		File dir = new File(folder.getRoot(), "store");
		LicenseStorage storage = new LicenseStorage(dir);
		storage.addLicense(new Date(), "one");
		dir.setReadable(false);
		// setReadable may not take effect, for example for a superuser; the test is then skipped
		// rather than failed.
		Assume.assumeFalse("permissions don't hold for this user", dir.canRead());
		try
		{
			assertThrows(StorageException.class, storage::getNames);
		}
		finally
		{
			// Restored so the temporary folder can be deleted after the test.
			dir.setReadable(true);
		}
	}
}
