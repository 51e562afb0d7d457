/*
 * Routes UI requests by their type string to a registered UiRequestHandler and, unless the request
 * is marked as a UI action, first publishes a UiInteractionTask built from the request JSON on an
 * internal event bus. Handlers live in two maps keyed by type, one per handler kind, and
 * registration and lookup lock on the map they touch. Subclasses supply incoming-message handling
 * and the connection check.
 */
package app.api;

import com.misarex.lib.misc.utils.misc.exceptions.InvalidApiException;

import app.callback2.Callback;
import events.EventDispatcher;
import events.Listener;
import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;
import ui.task.UiInteractionTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract API dispatcher. Manages message handlers and UI request handlers.
 */
public abstract class ApiDispatcher {

    /**
     * One handler per API type; registering a second handler for the same type is rejected rather
     * than replacing the first.
     */
    private final Map<String, MessageHandler> messageHandlers = new HashMap<>();

    /**
     * Request type to handler, consulted by dispatchUiRequest on each UI request.
     */
    private final Map<String, UiRequestHandler> uiHandlers = new HashMap<>();

    private final Logger2 log;

    /**
     * Receives one UiInteractionTask for each UI request that is not a UI action; reset removes
     * its listeners.
     */
    private final EventDispatcher<UiInteractionTask, Listener<UiInteractionTask>> eventBus;

   protected ApiDispatcher(LoggerFactory loggerFactory) {
        log = loggerFactory.getLogger(ApiDispatcher.class);
        eventBus = new EventDispatcher<>(loggerFactory);
    }

    public void clearMessageHandlers() {
        synchronized (messageHandlers) {
            messageHandlers.clear();
        }
    }

    public void clearUiHandlers() {
        synchronized (uiHandlers) {
            uiHandlers.clear();
        }
    }

   /**
    * Passes uiAction as false, so every request sent this way also fires a UiInteractionTask.
    */
   protected void handleUiRequest(String type, ConfigMap json, Callback<ConfigMap> handler) {
        dispatchUiRequest(type, json, false, handler);
    }

    /**
     * The handler is looked up under the map lock, but the event and the handler call run after
     * the lock is released. An unknown type throws InvalidApiException before any event is fired.
     */
    protected void dispatchUiRequest(String type, ConfigMap json, boolean uiAction, Callback<ConfigMap> handler) {
        final UiRequestHandler uiReqHandler;
        synchronized (uiHandlers) {
            if (!uiHandlers.containsKey(type)) {
                throw new InvalidApiException("Invalid request type: " + type);
            }
            uiReqHandler = uiHandlers.get(type);
        }

        // The event goes out before the handler is invoked, so listeners see the request before it
        // is handled.
        if (!uiAction) {
            log.debug("firing UI interaction event for req: {}", json.toJsonString());
            eventBus.dispatch(new UiInteractionTask(json));
        }
        log.debug("forwarding UI request type: {}, JSON: {}, to UiRequestHandler: {}", type, json, uiReqHandler);
        // The result reaches the caller only through the callback given to the handler.
        uiReqHandler.handle(json, handler);
    }

    /**
     * Resets this dispatcher, clears all registered handlers and listeners.
     */
    public void reset() {
        messageHandlers.clear();
        uiHandlers.clear();
        eventBus.removeAllListeners();
    }

    public void registerMessageHandler(String type, MessageHandler handler) {
        // The check and the put happen under one lock, so two concurrent registrations of the same
        // type cannot both succeed; call clearMessageHandlers first to replace a handler.
        synchronized (messageHandlers) {
            if (messageHandlers.containsKey(type)) {
                throw new IllegalArgumentException("Message handler for API `" + type + "` already registered!");
            }
            messageHandlers.put(type, handler);
        }
    }

    public void registerUiHandler(String type, UiRequestHandler handler) {
        // The duplicate check and the put share one lock, so an existing handler is only replaced
        // after clearUiHandlers.
        synchronized (uiHandlers) {
            if (uiHandlers.containsKey(type)) {
                throw new IllegalArgumentException("Message handler for API `" + type + "` already registered!");
            }
            uiHandlers.put(type, handler);
        }
    }

    /**
     * @param msg JSON representation of the message
     */
    public abstract void handleMessage(ConfigMap msg);

    /**
     * Hook for implementations; does nothing by default.
     */
    public void onStart() {
        // no-op
    }

    public abstract boolean isConnected4();

    /**
     * Handler for API messages.
     */
    public interface MessageHandler {}

    /**
     * Handler for UI requests.
     */
    public interface UiRequestHandler {
        /**
         * The handler answers through the callback rather than a return value.
         */
        void handle(ConfigMap json, Callback<ConfigMap> response);
    }

}
