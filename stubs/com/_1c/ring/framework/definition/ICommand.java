/*
 * Stand-in for the command host's command interface (the host program is not part of this module).
 */
package com._1c.ring.framework.definition;

import java.util.Optional;

import javax.annotation.Nonnull;

public interface ICommand<T>
{
	@Nonnull
	Optional<T> execute() throws CommandFailedException;

	String getDescription();

	String getParameterDescription(String name);
}
