/*
 * Stand-in for the command host's module base class: a module registers its commands by name in configure().
 */
package com._1c.ring.framework.definition;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class AbstractRingModule
{
	private final List<Map.Entry<String, Class<? extends ICommand<?>>>> commands = new ArrayList<>();

	public abstract String getShortDescription();

	public abstract void configure();

	/**
	 * Marks a module that the host runs outside any project; this launcher has no projects, so it records nothing.
	 */
	protected void forSystem()
	{
	}

	protected void addCommand(String name, Class<? extends ICommand<?>> command)
	{
		commands.add(new SimpleImmutableEntry<>(name, command));
	}

	/**
	 * @return the registrations in the order of configure()
	 */
	public List<Map.Entry<String, Class<? extends ICommand<?>>>> getCommands()
	{
		return Collections.unmodifiableList(commands);
	}
}
