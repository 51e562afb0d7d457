/*
 * Shared base for controllers. route passes each request straight to the subclass's request
 * method. subscribe records listeners in a map keyed by event class, and publish looks up the
 * exact class of the event. All task running goes through the abstract runTask. execute logs a
 * failure, while runSafely passes it to the caller's callback. wrapRouter gives a router that logs
 * each routed request under this controller's name.
 */
package app.ui;

import app.callback2.Callback;
import app.message.Command;
import app.message.Response;
import events.Listener;
import logging3.Logger2;
import logging3.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the controllers: requests routed to a controller go to its request method, events it
 * publishes go synchronously to the listeners subscribed for the event's class, and its own work
 * runs through runTask.
 */
public abstract class BaseController implements MessageRouter {

    /**
     * Used only to tag log lines with the controller that wrote them.
     */
    private final String name;
    private final Logger2 log;
    /**
     * Keyed by exact event class and guarded by its own lock. An event of a subclass does not
     * reach listeners registered for its superclass, and a listener subscribed twice is called
     * twice.
     */
    private final Map<Class<?>, List<Listener<?>>> subscribers = new HashMap<>();

    protected BaseController(String name, LoggerFactory loggerFactory) {
        this.name = name;
        this.log = loggerFactory.getLogger(BaseController.class);
    }

    public abstract void registerHandlers();

    public abstract <Req extends Command, Res extends Response> void request(Req request, Callback<Res> callback);

    /**
     * Runs the body; an exception it throws goes to the callback's onError.
     */
    protected abstract void runTask(Runnable body, Callback callback);

    /**
     * Starts the controller after every controller has registered its handlers.
     */
    public void initialize() {
    }

    @Override
    public <Req extends Command, Res extends Response> void route(Req request, Callback<Res> callback) {
        // No handler lookup happens here; the subclass's request decides what to do with every
        // request.
        request(request, callback);
    }

    @Override
    public <E> void subscribe(Object owner, Class<E> eventType, Listener<E> listener) {
        // owner is used only for this log line; a null owner throws from getClass before the
        // listener is stored.
        log.debug("{} subscribes to {} of {}", owner.getClass().getSimpleName(), eventType.getSimpleName(), name);
        synchronized (subscribers) {
            // The list for an event class is created on first subscription.
            if (!subscribers.containsKey(eventType)) {
                subscribers.put(eventType, new ArrayList<>());
            }
            subscribers.get(eventType).add(listener);
        }
    }

    /**
     * Calls every listener subscribed for the class of the event, on the calling thread.
     */
    @SuppressWarnings("unchecked")
    protected void publish(Object event) {
        List<Listener<?>> listeners;
        synchronized (subscribers) {
            List<Listener<?>> subscribed = subscribers.get(event.getClass());
            if (subscribed == null) {
                return;
            }
            // The listeners are copied under the lock and called outside it. A listener can
            // therefore subscribe during publish without a concurrent-modification error, but it
            // does not receive the event being delivered. A listener that throws stops delivery to
            // the rest of the listeners.
            listeners = new ArrayList<>(subscribed);
        }
        for (Listener<?> listener : listeners) {
            ((Listener<Object>) listener).onEvent(event);
        }
    }

    /**
     * Runs the body through runTask; a failure is only logged.
     */
    protected void execute(Runnable body) {
        // Success is ignored; only a failure has an effect, and it is logged with this
        // controller's name.
        runTask(body, new Callback<Object>() {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onError(Throwable t) {
                log.error("Task of " + name + " failed", t);
            }
        });
    }

    /**
     * Runs the body through runTask; a failure goes to the callback's onError.
     */
    protected void runSafely(Runnable body, Callback<?> callback) {
        // The caller's callback goes to runTask unchanged, so the way it hears of a failure
        // depends on the subclass.
        runTask(body, callback);
    }

    /**
     * Wraps the router so that every request routed through it is logged.
     */
    protected MessageRouter wrapRouter(MessageRouter router, LoggerFactory loggerFactory) {
        final Logger2 routeLog = loggerFactory.getLogger(MessageRouter.class);
        // Only route is decorated; subscribe is passed through to the wrapped router unchanged.
        return new MessageRouter() {
            @Override
            public <Req extends Command, Res extends Response> void route(Req request, Callback<Res> callback) {
                routeLog.debug("{} routes {}", name, request.getClass().getSimpleName());
                router.route(request, callback);
            }

            @Override
            public <E> void subscribe(Object owner, Class<E> eventType, Listener<E> listener) {
                router.subscribe(owner, eventType, listener);
            }
        };
    }
}
