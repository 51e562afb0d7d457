package session;

/**
 * Return type of SessionConnector.createSession; no implementation creates one.
 */
public class Session {
}
