/*
 * Unchecked exception gathering several causes into one list. getCause and toString report only
 * the first cause, and fall back to the default behaviour when the list is empty.
 */
package com.misarex.lib.misc.utils.misc.exceptions;

import java.util.ArrayList;
import java.util.List;

public class CompositeException extends RuntimeException {
    private List<Throwable> causes;

    public CompositeException() {
        // Starts with an empty modifiable list so addCause can append.
        this(new ArrayList());
    }

    public void addCause(Throwable cause) {
        this.causes.add(cause);
    }

    @Override
    public synchronized Throwable getCause() {
        if (this.causes.isEmpty()) {
            return null;
        }
        return this.causes.get(0);
    }

    @Override
    public String toString() {
        if (this.causes.isEmpty()) {
            return super.toString();
        }
        return this.causes.get(0).toString();
    }

    public CompositeException(List<Throwable> causes) {
        super("Composite exception. Errors in CausedBy");
        this.causes = causes;
    }
}
