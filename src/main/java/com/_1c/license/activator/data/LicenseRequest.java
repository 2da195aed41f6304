/*
 * Ties together owner, request time and computer resources, the three parts DigestValidator signs.
 * parseLicense builds one only when a time key is present, and none of the fields is checked for
 * null.
 */
package com._1c.license.activator.data;

import com._1c.license.activator.hard.ComputerInfo;

import java.util.Date;

/**
 * Запрос лицензии: владелец, время запроса и сведения о компьютере.
 */
public final class LicenseRequest
{
	private final CustomerInfo customer;

	private final Date time;

	private final ComputerInfo computer;

	public LicenseRequest(CustomerInfo customer, Date time, ComputerInfo computer)
	{
		this.customer = customer;
		this.time = time;
		this.computer = computer;
	}

	public CustomerInfo getCustomer()
	{
		return customer;
	}

	public Date getTime()
	{
		return time;
	}

	public ComputerInfo getComputer()
	{
		return computer;
	}
}
