package com.dorretix.excatcher;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * ICustomExceptionHandler is simply 'a less hidden' UncaughtExceptionHandler.
 * It is the natural way to implement an exception handler and one should *always* use the
 * interface and NOT the Thread class!
 */
public interface ICustomExceptionHandler extends UncaughtExceptionHandler
{
	/**
	 * The handled exceptions are not simply thrown away but will be passed to a Fallback-handler.
	 * @param fallbackExceptionHandler fallback to install
	 */
	public void setFallbackHandler(UncaughtExceptionHandler fallbackExceptionHandler);
}
