/*
 * Hands out a Logger2 for a class; the scanner and sensor each request one.
 */
package logging3;

public interface LoggerFactory {

    Logger2 getLogger(Class<?> clazz);

}
