/*
 * Spot-checks EmailValidator's static tests: a space makes an address invalid, a letter makes
 * digits non-numeric, a minus sign passes isInteger, and whitespace alone counts as empty.
 */
package validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmailValidatorTest {

    @Test
    public void emailAddressesAndNumbersAreTold() {
        assertTrue(EmailValidator.isValid("anna.novak@example.com"));
        assertFalse(EmailValidator.isValid("anna novak@example.com"));
        assertFalse(EmailValidator.isNumeric("12a456"));
        assertTrue(EmailValidator.isInteger("-12"));
        assertFalse(EmailValidator.isDouble("bar"));
        assertTrue(EmailValidator.isEmpty("  "));
    }
}
