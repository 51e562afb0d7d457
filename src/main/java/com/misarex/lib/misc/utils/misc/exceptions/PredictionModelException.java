/*
 * Unchecked exception for a prediction model failure, without a message.
 */
package com.misarex.lib.misc.utils.misc.exceptions;

public class PredictionModelException extends RuntimeException {
}
