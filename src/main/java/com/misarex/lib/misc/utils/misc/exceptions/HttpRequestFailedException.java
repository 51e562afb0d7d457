/*
 * Request failure for HTTP, holding a status code and optional detail text.
 */
package com.misarex.lib.misc.utils.misc.exceptions;

public class HttpRequestFailedException extends RequestFailedException {
    public HttpRequestFailedException(int statusCode, String detail) {
        super(statusCode, detail);
    }
}
