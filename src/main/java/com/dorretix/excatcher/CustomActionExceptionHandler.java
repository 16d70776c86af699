package com.dorretix.excatcher;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Provides a convenient way to react to uncaught exceptions by executing a custom
 * action. The exception itself is not modified; it is passed on unchanged to the
 * fallback handler, if there is one.
 * 
 * Use ExceptionCatcher.register() to register this exception handler.
 * 
 * If you need to do something non-standard with the exception, c.f. OnlineStacktraceExceptionHandler
 * or implement the ICustomExceptionHandler on your own.
 */
public class CustomActionExceptionHandler implements ICustomExceptionHandler
{
	/**
	 * The action to run whenever an uncaught exception occurs.
	 */
	private ICustomAction action = null;
	/**
	 * A fallback ExceptionHandler to invoke.
	 */
	private UncaughtExceptionHandler fallbackExceptionHandler = null;
		
	public CustomActionExceptionHandler(ICustomAction action)
	{
		this.action = action;
	}
		
	/**
	 * The action runs before the fallback sees the exception. With neither set, the exception is
	 * dropped without further handling.
	 */
	public void uncaughtException(Thread thread, Throwable ex)
	{
		if (action != null)
			action.run();

		if (fallbackExceptionHandler != null)
			fallbackExceptionHandler.uncaughtException(thread, ex);
	}
	
	/**
	 * ExceptionCatcher.register passes the previous default handler here; it may be null.
	 */
	public void setFallbackHandler(UncaughtExceptionHandler fallbackExceptionHandler)
	{
		this.fallbackExceptionHandler = fallbackExceptionHandler;
	}
	
	/**
	 * Runs on the thread that threw the uncaught exception.
	 */
	public interface ICustomAction
	{
		public void run();
	}
}
