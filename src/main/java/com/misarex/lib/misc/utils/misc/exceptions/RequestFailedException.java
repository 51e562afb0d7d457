/*
 * Unchecked request failure holding a status code and optional detail; the message is rebuilt from
 * both each time it is read.
 */
package com.misarex.lib.misc.utils.misc.exceptions;

public class RequestFailedException extends RuntimeException {
    protected String detail;
    private final int statusCode;

    public RequestFailedException(int statusCode, String detail) {
        this.statusCode = statusCode;
        this.detail = detail;
    }

    public String getDetail() {
        return this.detail;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("Status code: ");
        sb.append(this.statusCode);
        // Code 404 with "Not Found" gives "Status code: 404: Not Found"; with null detail it gives
        // just "Status code: 404".
        sb.append(this.detail != null ? ": " + this.detail : "");
        return sb.toString();
    }
}
