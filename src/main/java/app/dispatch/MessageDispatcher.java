/*
 * Routes messages and commands to handlers registered by class: messages go to a MessageHandler
 * with no reply, and commands go to a RequestHandler that answers through a Callback. Handlers
 * must be registered before dispatch, because an unregistered class makes dispatch throw
 * IllegalArgumentException. Exceptions from a message handler reach the dispatching caller, while
 * request failures are passed to the callback.
 */
package app.dispatch;

import java.util.HashMap;
import java.util.Map;

import app.callback2.Callback;
import app.message.Command;
import app.message.Message;
import app.message.Response;

public class MessageDispatcher {

    /**
     * Keyed by the class given at registration, and a second registration for a class replaces the
     * first. Lookups use the exact runtime class, so a subclass instance finds no handler unless
     * its own class was registered.
     */
    private Map<Class<?>, MessageHandler<?>> messageHandlers = new HashMap<Class<?>, MessageHandler<?>>();
    private Map<Class<?>, RequestHandler<?, ?>> requestHandlers = new HashMap<Class<?>, RequestHandler<?, ?>>();

    public void registerMessageHandler(Class<? extends Message> msgType, MessageHandler<? extends Message> messageHandler) {
        messageHandlers.put(msgType, messageHandler);
    }

    public void registerRequestHandler(Class<? extends Command> reqType, RequestHandler<? extends Command, ? extends Response> requestHandler) {
        requestHandlers.put(reqType, requestHandler);
    }

    @SuppressWarnings("unchecked")
    public <Msg extends Message> void dispatchMessage(Msg msg) {
        MessageHandler<Msg> handler = (MessageHandler<Msg>) messageHandlers.get(msg.getClass());
        if (handler == null) {
            throw new IllegalArgumentException("No handler registered for message type " + msg.getClass().getSimpleName() );
        } else {
            handler.handle(msg);
        }
    }

    @SuppressWarnings("unchecked")
    public <Req extends Command, Res extends Response> void dispatchRequest(Req request, Callback<Res> callback) {
        RequestHandler<Req, Res> handler = (RequestHandler<Req, Res>) requestHandlers.get(request.getClass());
        if (handler == null) {
            throw new IllegalArgumentException("No handler registered for request type " + request.getClass().getSimpleName() );
        } else {
            handler.invokeSafely(request, callback);
        }
    }

    public static interface MessageHandler<Msg extends Message> {
        void handle(Msg message);
    }

    public static abstract class RequestHandler<Req extends Command, Res extends Response> {

        /**
         * Any Throwable from handle, Errors included, goes to callback.onError instead of the
         * dispatcher's caller.
         */
        private void invokeSafely(Req request, Callback<Res> callback) {
            try {
                handle(request, callback);
            } catch (Throwable t) {
                callback.onError(t);
            }
        }

        public abstract void handle(Req request, Callback<Res> callback);
    }
}
