/*
 * A single-method supplier of prefix text, usable as a lambda.
 */
package logging3;

/**
 * Gives the text put in front of each line of a prefixed logger.
 */
@FunctionalInterface
public interface PrefixProvider {
    String getPrefix();
}
