package app.message;

/**
 * Marker of everything that travels between the app and the controller logic.
 */
public interface Message {
}
