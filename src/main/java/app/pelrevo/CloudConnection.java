/*
 * Base for the app's cloud connections. It builds two EventDispatcher queues in its constructor,
 * one holding JsonResultListener commands and one holding BoolResultListener events, and both
 * share a single LogcatLoggerFactory. Subclasses supply connecting, closing, state and type
 * queries, the four JSONObject send variants and LoadingMessage listener handling.
 */
package app.pelrevo;

import connection.ConnectionInfo;
import app.callback2.Callback;
import events.EventDispatcher;
import events.Listener;
import app.json.BoolResult;
import app.json.BoolResultListener;
import app.json.JsonResult;
import app.json.JsonResultListener;
import logging2.LogcatLoggerFactory;
import app.messages.LoadingMessage;
import app.device3.Transport;

import org.json.JSONObject;

// Parent class that holds common functionality regardless of the underlying connection type
public abstract class CloudConnection {
    /**
     * Filled only by enqueueCommand; it is protected, so subclasses read and dispatch from it
     * directly.
     */
    protected EventDispatcher<JsonResult, JsonResultListener> commandQueue;
    protected EventDispatcher<BoolResult, BoolResultListener> eventQueue;

    /**
     * The two queues exist only once this constructor has run, and Java runs it implicitly before
     * any subclass constructor body. That is why enqueueCommand and enqueueEvent work from a
     * subclass constructor onward.
     */
    public CloudConnection() {
        LogcatLoggerFactory loggerFactory = new LogcatLoggerFactory();
        commandQueue = new EventDispatcher<>(loggerFactory);
        eventQueue = new EventDispatcher<>(loggerFactory);
    }

    public void enqueueCommand(JsonResultListener item) {
        commandQueue.addListener(item);
    }

    public void enqueueEvent(BoolResultListener item) {
        eventQueue.addListener(item);
    }

    public abstract void connect();

    public abstract boolean close();

    public abstract ConnectionInfo.ConnectionState getState();
    public abstract Transport.ConnectionType getType();

    public abstract boolean isEnabled();

    /**
     * sendWithTimeout, send, request and post all take a JSONObject and report a JSONObject
     * through the callback; how they differ is left entirely to subclasses.
     */
    public abstract void sendWithTimeout(JSONObject payload, long timeout, Callback<JSONObject> callback);

    public abstract void send(JSONObject message, Callback<JSONObject> callback);

    public abstract void request(JSONObject jsonData, Callback<JSONObject> callback);

    public abstract void addListener(Listener<LoadingMessage> listener);

    public abstract void post(JSONObject message, Callback<JSONObject> callback);

    public abstract void removeListener(Listener<LoadingMessage> listener);

    public abstract void startConnecting();
}
