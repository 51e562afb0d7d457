package session;

/**
 * Return type of SessionConnector.createRequest; no implementation creates one.
 */
public class Request {
}
