/*
 * Factory that ignores the requested class and returns the same logger instance to every caller.
 */
package app.logging2;

import logging3.Logger2;
import logging3.LoggerFactory;

public class SingleLoggerFactory implements LoggerFactory {
	private final Logger2 logger;
	
	public SingleLoggerFactory(Logger2 logger) {
		this.logger = logger;
	}

	@Override
	public Logger2 getLogger(Class<?> clazz) {
		return logger;
	}
}
