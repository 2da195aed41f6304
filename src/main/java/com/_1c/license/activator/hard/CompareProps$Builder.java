package com._1c.license.activator.hard;

import java.util.HashSet;
import java.util.Set;

/**
 * Построитель {@link CompareProps}.
 */
public final class CompareProps$Builder
{
	private final Set<CompResource> resources = new HashSet<>();

	/**
	 * @param info сведения о компьютере
	 * @param family семейство ОС, на которой они получены; ресурсы всех семейств сравниваются одинаково
	 */
	public CompareProps$Builder computerInfo(ComputerInfo info, OsFamily family)
	{
		resources.addAll(info.getResources());
		return this;
	}

	public CompareProps build()
	{
		return new CompareProps(new HashSet<>(resources));
	}
}
