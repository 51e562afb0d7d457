/*
 * Unchecked error for a stopped update, carrying the given location as its message.
 */
package com.misarex.app.misc.error;

public class UpdateStoppedException extends RuntimeException {

    public UpdateStoppedException(String location) {
        super(location);
    }

}
