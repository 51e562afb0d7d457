/*
 * Callback for a failure, flagged by whether it arose in the background.
 */
package app.messages;

public interface ErrorHandler {
	void onError2(Throwable error, boolean inBackground);
}
