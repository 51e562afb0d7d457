/*
 * Builds a message by replacing each "{}" in a pattern, left to right, with the matching
 * argument's toString. Missing or null arguments become "null", extra arguments are ignored, and a
 * literal "{}" cannot be escaped.
 */
package logging3;

public class PlaceholderFormatter {

    public static String format(String messagePattern, Object... args) {
        StringBuilder result = new StringBuilder();

        int length = messagePattern.length();
        int offset = 0;

        int substitutions = 0;
        // Example: "a {} b {}" with the single argument 1 gives "a 1 b null". The "{}" at index 2
        // moves offset to 4, and the one at 7 moves it to 9, the length, ending the loop. The
        // do-while runs at least once, so an empty pattern yields an empty string.
        do {
            final String search = "{}";
            int index = messagePattern.indexOf(search, offset);
            if (0 <= index) {
                String replacement;

                if ((substitutions < args.length) && (args[substitutions] != null)) {
                    replacement = args[substitutions].toString();
                } else {
                    replacement = "null";
                }

                result.append(messagePattern.substring(offset, index));
                result.append(replacement);

                offset = index + search.length();
                ++substitutions;
            } else {
                result.append(messagePattern.substring(offset));
                offset = messagePattern.length();
            }
        } while (offset < length);
        return result.toString();
    }

}
