package validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmailValidatorTest {

    @Test
    public void emailAddressesAndNumbersAreTold() {
        assertTrue(EmailValidator.isValid("anna.novak@example.com"));
        assertFalse(EmailValidator.isValid("anna.novak@example"));
        assertFalse(EmailValidator.isValid("anna novak@example.com"));
        assertFalse(EmailValidator.isValid(null));

        assertTrue(EmailValidator.isNumeric("123456"));
        assertFalse(EmailValidator.isNumeric("12a456"));
        assertFalse(EmailValidator.isNumeric(""));
        assertTrue(EmailValidator.isInteger("-12"));
        assertFalse(EmailValidator.isInteger("1.5"));
        assertTrue(EmailValidator.isDouble("2.4"));
        assertFalse(EmailValidator.isDouble("bar"));
        assertTrue(EmailValidator.isEmpty("  "));
        assertFalse(EmailValidator.isEmpty("apn"));
    }
}
