package com._1c.license.activator.hard;

import java.util.Set;

/**
 * Различие двух наборов сведений о компьютере.
 */
public final class ComparedComputerInfo
{
	private final Set<CompResource> added;

	private final Set<CompResource> removed;

	ComparedComputerInfo(Set<CompResource> added, Set<CompResource> removed)
	{
		this.added = added;
		this.removed = removed;
	}

	/**
	 * @return ресурсы, которые есть только во втором наборе
	 */
	public Set<CompResource> getAdded()
	{
		return added;
	}

	/**
	 * @return ресурсы, которые есть только в первом наборе
	 */
	public Set<CompResource> getRemoved()
	{
		return removed;
	}
}
