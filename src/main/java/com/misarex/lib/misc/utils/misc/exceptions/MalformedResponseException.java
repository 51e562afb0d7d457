/*
 * Unchecked exception for a malformed response; it takes no message.
 */
package com.misarex.lib.misc.utils.misc.exceptions;

public class MalformedResponseException extends RuntimeException {
}
