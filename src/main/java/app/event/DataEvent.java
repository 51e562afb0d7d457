package app.event;

/**
 * The periodic tick: screens refresh what depends on time.
 */
public class DataEvent {
}
