package com.dorretix.excatcher;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * A tool to register an ICustomExceptionHandler more conveniently than just
 * using Thread.setDefaultUncaughtExceptionHandler.
 * 
 * On register(), it checks whether another ICustomExceptionHandler is
 * already installed and if so, lets it do its work (and passes on the unchanged
 * Throwable). If that is not the case, it simply installs the registered custom
 * handler and sets the previously existing as fallback.
 */
public class ExceptionCatcher
{
	/**
	 * Registers the custom exception handle.
	 * 
	 * The previous handler is set as fallback.
	 * 
	 * If another ICustomExceptionHandler is already set as a handler, then
	 * nothing changes. The already set handler will be informed.
	 * 
	 * @param handler ICustomExceptionHandler to set
	 */
	public static void register(ICustomExceptionHandler handler)
	{
		// check for existing handler
		// if there already is one, nothing happens
		UncaughtExceptionHandler previous_handler = Thread.getDefaultUncaughtExceptionHandler();
		// Only the first ICustomExceptionHandler installed stays. A later one is neither installed
		// nor chained, so its own handling never runs. A null previous handler passes this check
		// and becomes a null fallback.
		if (!(previous_handler instanceof ICustomExceptionHandler))
		{
			// note the previous handler as fallback and register our own handler
			handler.setFallbackHandler(previous_handler);
			// The fallback is set first so the handler is complete before it can receive
			// exceptions.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// if there WAS an ICustomExceptionHandler before, we don't want to do anything: the previous handler is already informed
	}
}
