/*
 * Sends requests to a URL and passes the string reply, or the error, to a Callback.
 */
package app.callback2;

import java.util.Map;

public interface MessageSender {

	void sendWithHeaders(String url, String method, String body, Map<String, String> headers, Callback<String> callback);

	void send(String url, String content, Callback<String> callback);
}
