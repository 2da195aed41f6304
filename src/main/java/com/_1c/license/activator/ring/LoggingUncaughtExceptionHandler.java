/*
 * An uncaught-exception handler that logs the throwable at error level together with the name of
 * the thread it ended. It neither rethrows nor stops the process.
 */
package com._1c.license.activator.ring;

import org.slf4j.Logger;

/**
 * Записывает в журнал исключение, завершившее поток.
 */
final class LoggingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private final Logger logger;

	LoggingUncaughtExceptionHandler(Logger logger)
	{
		this.logger = logger;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable)
	{
		logger.error("Uncaught exception in thread " + thread.getName(), throwable);
	}
}
