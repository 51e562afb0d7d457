/*
 * Chooses a logger backend once, when the class loads, and sends every logger request through the
 * chosen static factory. Backends are tried in order: Android, then a class loaded by name, then a
 * single no-op logger. Each later step runs only while logger is still null.
 */
package app.logging2;

import logging2.LogcatLoggerFactory;
import logging3.Logger2;
import logging3.LoggerFactory;

public class LoggerProvider implements LoggerFactory {

	private static LoggerFactory factory;
	private static Logger2 logger;
	
	static {
		// First search for an Android logger.
		try {
			// Fails outside Android. Any Throwable is swallowed and logger stays null, so the next
			// step runs.
			Class.forName("android.content.Intent");
			factory = (LoggerFactory) LogcatLoggerFactory.class.newInstance();
			
			logger = factory.getLogger(LoggerProvider.class);
			logger.debug("Detected Android Environment");	
		}
		catch (Throwable e) {
            // Nothing here
		}
		
		// Then search for a Java logger.
		if (logger == null) {
			try {
				factory = (LoggerFactory) Class.forName("com.misarex.mach.logging.Log4j2LoggerFactory").newInstance();
	
				logger = factory.getLogger(LoggerProvider.class);
				logger.debug("Detected Java Environment");
			}
			catch (Throwable e) {
                // Nothing here
			}
		}

		// As a fallback use NOP logger.
		if (logger == null) {
			factory = new SingleLoggerFactory(new NopLogger());
			
			logger = factory.getLogger(LoggerProvider.class);
			logger.errorArgs("using NOP logger");
		}
		
		logger.errorArgs("Detected/using logger class: " + logger.getClass().getCanonicalName());
	}
	
	public static Logger2 loggerFor(Class<?> clazz) {
		return factory.getLogger(clazz);
	}

	@Override
	public Logger2 getLogger(Class<?> clazz) {
		return factory.getLogger(clazz);
	}
}
