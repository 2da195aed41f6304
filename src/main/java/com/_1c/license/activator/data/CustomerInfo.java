/*
 * Holds the fourteen owner fields of a license request, set once and read back through getters.
 * ActivateLifecycle stores each non-null field under a customer.* key and restores absent keys as
 * null. DigestValidator.toBytes signs the fields in a fixed order of its own, writing null as
 * empty.
 */
package com._1c.license.activator.data;

/**
 * Сведения о владельце лицензии.
 */
public final class CustomerInfo
{
	private final String firstName;

	private final String middleName;

	private final String lastName;

	private final String email;

	private final String enterprise;

	private final String country;

	private final String zipCode;

	private final String state;

	private final String area;

	private final String town;

	private final String street;

	private final String house;

	private final String building;

	/**
	 * PrepareLicenseCommand fills this from its apartment parameter, and it is stored under
	 * customer.room.
	 */
	private final String room;

	/**
	 * Arguments are positional. parseLicense and PrepareLicenseCommand pass the fields in exactly
	 * this order, so swapping two parameters here would silently swap stored values.
	 */
	public CustomerInfo(String firstName, String middleName, String lastName, String email, String enterprise,
		String country, String zipCode, String state, String area, String town, String street, String house,
		String building, String room)
	{
		this.firstName = firstName;
		this.middleName = middleName;
		this.lastName = lastName;
		this.email = email;
		this.enterprise = enterprise;
		this.country = country;
		this.zipCode = zipCode;
		this.state = state;
		this.area = area;
		this.town = town;
		this.street = street;
		this.house = house;
		this.building = building;
		this.room = room;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getMiddleName()
	{
		return middleName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public String getEmail()
	{
		return email;
	}

	public String getEnterprise()
	{
		return enterprise;
	}

	public String getCountry()
	{
		return country;
	}

	public String getZipCode()
	{
		return zipCode;
	}

	public String getState()
	{
		return state;
	}

	public String getArea()
	{
		return area;
	}

	public String getTown()
	{
		return town;
	}

	public String getStreet()
	{
		return street;
	}

	public String getHouse()
	{
		return house;
	}

	public String getBuilding()
	{
		return building;
	}

	public String getRoom()
	{
		return room;
	}
}
