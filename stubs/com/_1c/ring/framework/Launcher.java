/*
 * Stand-in for the command host's part: it loads the license module, runs one of its commands
 * with the "--<name> <value>" options of the command line and prints the result or the failure.
 */
package com._1c.ring.framework;

import com._1c.license.activator.ring.LicenseActivatorModule;
import com._1c.ring.framework.context.IFrameworkLogger;
import com._1c.ring.framework.definition.AbstractRingModule;
import com._1c.ring.framework.definition.CommandFailedException;
import com._1c.ring.framework.definition.ICommand;
import com._1c.ring.framework.definition.NamedParam;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.LoggerFactory;

public final class Launcher
{
	public static void main(String[] args)
	{
		AbstractRingModule module = new LicenseActivatorModule();
		module.configure();
		try
		{
			if (args.length == 0)
			{
				System.out.println(describe(module));
				return;
			}
			Optional<?> result = create(find(module, args[0]), Arrays.asList(args).subList(1, args.length)).execute();
			result.ifPresent(System.out::println);
		}
		catch (CommandFailedException e)
		{
			System.err.println(failure(e));
			System.exit(e.getExitCode());
		}
		catch (RuntimeException | LinkageError e)
		{
			System.err.println(failure(e));
			System.exit(1);
		}
	}

	/**
	 * Finds the command registered under the name, or registered with a class of that simple name.
	 */
	public static Class<? extends ICommand<?>> find(AbstractRingModule module, String name)
	{
		for (Map.Entry<String, Class<? extends ICommand<?>>> command : module.getCommands())
			if (command.getKey().equals(name) || command.getValue().getSimpleName().equals(name))
				return command.getValue();
		throw new CommandFailedException("Unknown command: " + name);
	}

	/**
	 * Creates the command, sets its @NamedParam fields from the options and injects the logger.
	 */
	public static ICommand<?> create(Class<? extends ICommand<?>> type, List<String> options)
	{
		Map<String, String> values = new HashMap<>();
		for (int i = 0; i < options.size(); i++)
		{
			if (!options.get(i).startsWith("--"))
				throw new CommandFailedException("Not an option: " + options.get(i));
			boolean hasValue = i + 1 < options.size() && !options.get(i + 1).startsWith("--");
			values.put(options.get(i).substring(2), hasValue ? options.get(++i) : null);
		}
		try
		{
			ICommand<?> command = instance(type);
			for (Field field : type.getDeclaredFields())
			{
				NamedParam param = field.getAnnotation(NamedParam.class);
				field.setAccessible(true);
				if (param != null && values.containsKey(param.name()))
					field.set(command, convert(field.getType(), param.name(), values.remove(param.name())));
				else if (param != null && param.required())
					throw new CommandFailedException("Missing required option --" + param.name());
				else if (field.isAnnotationPresent(Inject.class) && field.getType() == IFrameworkLogger.class)
					field.set(command, (IFrameworkLogger) LoggerFactory.getLogger(type)::debug);
			}
			if (!values.isEmpty())
				throw new CommandFailedException("Unknown option --" + values.keySet().iterator().next());
			return command;
		}
		catch (IllegalAccessException e)
		{
			throw new CommandFailedException("Cannot set the options of " + type.getName(), e);
		}
	}

	private static ICommand<?> instance(Class<? extends ICommand<?>> type)
	{
		try
		{
			return type.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new CommandFailedException("Cannot create the command " + type.getName(), e);
		}
	}

	private static Object convert(Class<?> type, String name, String value)
	{
		if (type == boolean.class)
			return value == null || Boolean.parseBoolean(value);
		if (value == null)
			throw new CommandFailedException("The option --" + name + " needs a value");
		return type == File.class ? new File(value) : value;
	}

	private static String describe(AbstractRingModule module)
	{
		StringBuilder text = new StringBuilder(safely(module::getShortDescription));
		for (Map.Entry<String, Class<? extends ICommand<?>>> command : module.getCommands())
		{
			Class<? extends ICommand<?>> type = command.getValue();
			text.append(System.lineSeparator()).append(type.getSimpleName()).append(" \"").append(command.getKey())
				.append("\": ").append(safely(() -> instance(type).getDescription()));
		}
		return text.toString();
	}

	private static String safely(java.util.function.Supplier<String> text)
	{
		try
		{
			return text.get();
		}
		catch (RuntimeException | LinkageError e)
		{
			return failure(e);
		}
	}

	private static String failure(Throwable e)
	{
		StringBuilder text = new StringBuilder(e instanceof CommandFailedException ? e.getMessage() : e.toString());
		for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause())
			text.append(": ").append(cause.getMessage() == null ? cause : cause.getMessage());
		return text.toString();
	}

	private Launcher()
	{
	}
}
