/*
 * Shared signature for checks over the values, devices and functions configuration lists; the
 * implementations shown signal failure by throwing.
 */
package app.virtual.validation;

import config.ConfigList;
import logging3.Logger2;

public interface Validator {

    void validate(
            ConfigList values,
            ConfigList devices,
            ConfigList functions,
            Logger2 log
    );

}
