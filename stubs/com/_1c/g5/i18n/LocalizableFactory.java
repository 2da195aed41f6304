/*
 * Stand-in for the i18n library: each message method returns its @DefaultString formatted with its arguments.
 */
package com._1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

public final class LocalizableFactory
{
	@SuppressWarnings("unchecked")
	public static <T> T create(Class<T> messages)
	{
		return (T) Proxy.newProxyInstance(messages.getClassLoader(), new Class<?>[] {messages},
			(proxy, method, args) -> MessageFormat.format(method.getAnnotation(DefaultString.class).value(),
				args == null ? new Object[0] : args));
	}

	private LocalizableFactory()
	{
	}
}
