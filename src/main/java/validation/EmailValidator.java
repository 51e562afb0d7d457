/*
 * Static checks on form text. Each one returns false rather than throwing, including for null.
 */
package validation;

import java.util.regex.Pattern;

/**
 * Checks of text typed into forms: e-mail addresses and numbers.
 */
public class EmailValidator {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * An address like "name@host.tld"; null is not valid.
     */
    public static boolean isValid(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * Digits only, at least one: "123456" passes, "12a456" and "" do not.
     */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("[0-9]+");
    }

    public static boolean isInteger(String text) {
        try {
            // parseInt throws NumberFormatException for null as well, so null returns false. "-5"
            // passes, while "2147483648" and " 5" fail.
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isDouble(String text) {
        try {
            // parseDouble trims surrounding spaces and accepts "1e3" and "NaN". It throws
            // NullPointerException for null, hence the second catch.
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Null, "" and blank text are empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
