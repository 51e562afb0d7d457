/*
 * Unchecked exception for a failed subprocess, holding its exit status and output.
 */
package com.misarex.lib.misc.utils.misc.exceptions;

public class SubprocessErrorException extends RuntimeException {
    private int exitStatus;
    private String output;

    public SubprocessErrorException(int exitStatus, String output) {
        this.exitStatus = exitStatus;
        this.output = output;
    }

    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("Status ");
        sb.append(this.exitStatus);
        sb.append(": ");
        // Exit status 2 with output "oops" gives "Status 2: oops"; null output shows as "null".
        sb.append(this.output);
        return sb.toString();
    }
}
