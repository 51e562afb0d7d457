/*
 * Creates a new LogcatLogger on each call, tagged with the class's simple name.
 */
package logging2;

import logging3.Logger2;
import logging3.LoggerFactory;

public class LogcatLoggerFactory implements LoggerFactory {

    @Override
    public Logger2 getLogger(Class<?> clazz) {
        return new LogcatLogger(clazz.getSimpleName());
    }
}
