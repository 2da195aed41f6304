package com._1c.license.activator.hard;

import java.util.HashSet;
import java.util.Set;

/**
 * Сравниваемые сведения о компьютере; создаются {@link CompareProps$Builder}.
 */
public final class CompareProps
{
	private final Set<CompResource> resources;

	CompareProps(Set<CompResource> resources)
	{
		this.resources = resources;
	}

	/**
	 * @param other сведения, с которыми сравниваются эти
	 * @return ресурсы, добавленные в other и удалённые из него
	 */
	public ComparedComputerInfo getDiff(CompareProps other)
	{
		Set<CompResource> added = new HashSet<>(other.resources);
		added.removeAll(resources);
		Set<CompResource> removed = new HashSet<>(resources);
		removed.removeAll(other.resources);
		return new ComparedComputerInfo(added, removed);
	}
}
