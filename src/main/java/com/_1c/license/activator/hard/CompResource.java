/*
 * A name-value pair for one computer property, such as os or mac.<interface>. Equality and hashing
 * use both parts, so sets of resources deduplicate and can be diffed.
 */
package com._1c.license.activator.hard;

import java.util.Objects;

/**
 * Ресурс компьютера: имя и значение.
 */
public final class CompResource
{
	private final String name;

	private final String value;

	public CompResource(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public boolean equals(Object other)
	{
		// name must be non-null because it is dereferenced here, while value may be null through
		// Objects.equals.
		return other instanceof CompResource && name.equals(((CompResource) other).name)
			&& Objects.equals(value, ((CompResource) other).value);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(name, value);
	}
}
