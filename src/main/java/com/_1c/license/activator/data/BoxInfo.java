/*
 * Holds the product details read from the box.* keys of a response or license, with final fields
 * set once. Any field is null when its key was absent, and releaseDate comes from epoch
 * milliseconds.
 */
package com._1c.license.activator.data;

import java.util.Date;

/**
 * Сведения о продукте из ответа Центра лицензирования.
 */
public final class BoxInfo
{
	private final Date releaseDate;

	private final String descr;

	private final String serial;

	private final String code;

	public BoxInfo(Date releaseDate, String descr, String serial, String code)
	{
		this.releaseDate = releaseDate;
		this.descr = descr;
		this.serial = serial;
		this.code = code;
	}

	public Date getReleaseDate()
	{
		return releaseDate;
	}

	public String getDescr()
	{
		return descr;
	}

	public String getSerial()
	{
		return serial;
	}

	public String getCode()
	{
		return code;
	}
}
