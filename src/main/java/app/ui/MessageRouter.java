package app.ui;

import app.callback2.Callback;
import app.message.Command;
import app.message.Response;
import events.Listener;

/**
 * Carries requests to the controller that handles them and delivers the events that controller
 * publishes to its subscribers.
 */
public interface MessageRouter {

    /**
     * Hands the request to the handler registered for its class; the outcome goes to the callback.
     */
    <Req extends Command, Res extends Response> void route(Req request, Callback<Res> callback);

    /**
     * Registers a listener for every published event of the given class.
     */
    <E> void subscribe(Object owner, Class<E> eventType, Listener<E> listener);
}
