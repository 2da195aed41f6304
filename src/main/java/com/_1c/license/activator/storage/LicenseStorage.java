package com._1c.license.activator.storage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Хранилище лицензий: файлы &lt;имя&gt;.lic, &lt;имя&gt;.1.lic, &lt;имя&gt;.2.lic... в каталоге.
 * Имя лицензии - время её запроса; лицензии одного запроса хранятся под одним именем, последняя - с наибольшим номером.
 */
public final class LicenseStorage
{
	private static final Pattern FILE_NAME = Pattern.compile("(.+?)(?:\\.(\\d+))?\\.lic");

	private final File dir;

	public LicenseStorage(File dir) throws StorageException
	{
		this.dir = dir;
		try
		{
			Files.createDirectories(dir.toPath());
		}
		catch (IOException e)
		{
			throw new StorageException("Cannot create the license storage " + dir, e);
		}
	}

	/**
	 * Записывает лицензию в новый файл.
	 *
	 * @param time время запроса лицензии, из него получается имя лицензии
	 * @param content содержимое лицензии
	 * @return файл лицензии
	 */
	public File addLicense(Date time, String content) throws StorageException
	{
		String name = new SimpleDateFormat("yyyyMMddHHmmss").format(time);
		File file = new File(dir, name + ".lic");
		for (int number = 1; file.exists(); number++)
			file = new File(dir, name + "." + number + ".lic");
		try
		{
			Files.writeString(file.toPath(), content, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
		}
		catch (IOException e)
		{
			throw new StorageException("Cannot write the license file " + file, e);
		}
		return file;
	}

	/**
	 * @return имена хранимых лицензий по порядку
	 */
	public Set<String> getNames() throws StorageException
	{
		Set<String> names = new TreeSet<>();
		for (File file : listFiles())
		{
			Matcher matcher = FILE_NAME.matcher(file.getName());
			if (matcher.matches())
				names.add(matcher.group(1));
		}
		return names;
	}

	/**
	 * @return содержимое последней лицензии с этим именем или null, если её нет
	 */
	public String getLicense(String name) throws StorageException
	{
		List<File> files = getFiles(name);
		if (files.isEmpty())
			return null;
		File file = files.get(files.size() - 1);
		try
		{
			return Files.readString(file.toPath(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new StorageException("Cannot read the license file " + file, e);
		}
	}

	/**
	 * Удаляет последнюю лицензию с этим именем или, если all, все лицензии с этим именем.
	 *
	 * @return удалённые файлы; пустой список, если лицензий с таким именем нет
	 */
	public List<File> removeLicense(String name, boolean all) throws StorageException
	{
		List<File> files = getFiles(name);
		List<File> removed = all || files.isEmpty() ? files : files.subList(files.size() - 1, files.size());
		for (File file : removed)
		{
			try
			{
				Files.delete(file.toPath());
			}
			catch (IOException e)
			{
				throw new StorageException("Cannot remove the license file " + file, e);
			}
		}
		return removed;
	}

	private List<File> getFiles(String name) throws StorageException
	{
		List<File> files = new ArrayList<>();
		for (File file : listFiles())
		{
			Matcher matcher = FILE_NAME.matcher(file.getName());
			if (matcher.matches() && matcher.group(1).equals(name))
				files.add(file);
		}
		files.sort(Comparator.comparingInt(LicenseStorage::number));
		return files;
	}

	private static int number(File file)
	{
		Matcher matcher = FILE_NAME.matcher(file.getName());
		return matcher.matches() && matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : 0;
	}

	private File[] listFiles() throws StorageException
	{
		File[] files = dir.listFiles(File::isFile);
		if (files == null)
			throw new StorageException("Cannot read the license storage " + dir, null);
		return files;
	}
}
