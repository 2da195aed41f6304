/*
 * Wraps a set of computer resources in a read-only view. The view still reflects later changes
 * made through the caller's original set.
 */
package com._1c.license.activator.hard;

import java.util.Collections;
import java.util.Set;

/**
 * Сведения о компьютере: набор его ресурсов.
 */
public final class ComputerInfo
{
	private final Set<CompResource> resources;

	public ComputerInfo(Set<CompResource> resources)
	{
		this.resources = Collections.unmodifiableSet(resources);
	}

	public Set<CompResource> getResources()
	{
		return resources;
	}
}
