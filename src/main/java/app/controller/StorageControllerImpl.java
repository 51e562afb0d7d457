/*
 * Answers four request types against a SessionConnector on a bounded executor. registerHandlers
 * maps each request class to an inner handler in a private MessageDispatcher, request hands
 * incoming commands to that dispatcher, and each handler wraps its storage call in runTask, so the
 * store work and the answer both happen inside the TaskExecutor. The request types carry storage
 * meanings: SetActiveRequest stores a notification, SensorEventsRequest reads a range,
 * RefreshRequest answers getVersion as the count, and DeleteRecordsRequest removes by id.
 * registerHandlers has to run before request, or the dispatcher holds no handler for the request
 * yet.
 */
package app.controller;

import app.callback2.Callback;
import app.devicestore.SessionConnector;
import app.devicestore.SyncResult;
import app.dispatch.MessageDispatcher;
import app.message.Command;
import app.message.Response;
import app.messages2.DeleteRecordsRequest;
import app.messages2.RefreshRequest;
import app.messages2.SensorEventsRequest;
import app.messages2.SetActiveRequest;
import app.ui.BaseController;
import app.ui.TaskExecutor;
import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;
import messages.CountNotificationsResponse;
import messages.ReadingResponse;
import messages.SensorConfigResponse;
import messages.SensorEventsResponse;
import notification.Notification;
import task.scheduler.BoundedExecutor;

import java.util.List;

/**
 * Keeps the notification history of the controller in the session connector: stores new
 * notifications, pages, counts and dismisses them. The store is used from the executor only.
 */
public class StorageControllerImpl extends BaseController {

    private final TaskExecutor executor;
    private final SessionConnector storage;
    private final MessageDispatcher dispatcher;
    private final Logger2 log;

    public StorageControllerImpl(BoundedExecutor executor, SessionConnector storage, LoggerFactory loggerFactory) {
        super("StorageController", loggerFactory);
        this.executor = new TaskExecutor("StorageController", executor, loggerFactory);
        this.storage = storage;
        // A dispatcher owned by this controller; only the four handlers registered below can be
        // reached through request.
        this.dispatcher = new MessageDispatcher();
        this.log = loggerFactory.getLogger(StorageControllerImpl.class);
    }

    @Override
    public void registerHandlers() {
        dispatcher.registerRequestHandler(SetActiveRequest.class, new StoreNotificationHandler());
        dispatcher.registerRequestHandler(SensorEventsRequest.class, new NotificationPageHandler());
        dispatcher.registerRequestHandler(RefreshRequest.class, new NotificationCountHandler());
        dispatcher.registerRequestHandler(DeleteRecordsRequest.class, new DismissNotificationsHandler());
    }

    @Override
    public <Req extends Command, Res extends Response> void request(Req request, Callback<Res> callback) {
        // Both the routing and the type pairing of request to response come from the handlers
        // registered in registerHandlers.
        dispatcher.dispatchRequest(request, callback);
    }

    @Override
    protected void runTask(Runnable body, Callback callback) {
        executor.execute(body, callback);
    }

    /**
     * Runs on the caller's thread, not through the executor, and reports true once disconnect
     * returns.
     */
    public void shutdown(Callback<Boolean> callback) {
        log.debug("shutting down StorageController");
        storage.disconnect();
        callback.onSuccess(true);
    }

    private class StoreNotificationHandler extends MessageDispatcher.RequestHandler<SetActiveRequest, ReadingResponse> {
        @Override
        public void handle(SetActiveRequest request, Callback<ReadingResponse> callback) {
            runTask(() -> {
                Notification notification = request.getTarget();
                // The notification and the request's active flag go to the store together; the
                // SyncResult it returns is what the ReadingResponse carries.
                SyncResult stored = storage.fetchResult(notification, request.isActive());
                callback.onSuccess(new ReadingResponse(request, stored));
            }, callback);
        }
    }

    private class NotificationPageHandler extends MessageDispatcher.RequestHandler<SensorEventsRequest, SensorEventsResponse> {
        @Override
        public void handle(SensorEventsRequest request, Callback<SensorEventsResponse> callback) {
            runTask(() -> {
                // from and to are passed unchanged to getPagesInRange, so how they bound the page
                // is the connector's rule.
                List<Notification> page = storage.getPagesInRange(request.getFrom(), request.getTo());
                callback.onSuccess(new SensorEventsResponse(request, page));
            }, callback);
        }
    }

    private class NotificationCountHandler extends MessageDispatcher.RequestHandler<RefreshRequest, CountNotificationsResponse> {
        @Override
        public void handle(RefreshRequest request, Callback<CountNotificationsResponse> callback) {
            // The count sent back is whatever storage.getVersion() returns at the moment the task
            // runs.
            runTask(() -> callback.onSuccess(new CountNotificationsResponse(request, storage.getVersion())), callback);
        }
    }

    private class DismissNotificationsHandler extends MessageDispatcher.RequestHandler<DeleteRecordsRequest, SensorConfigResponse> {
        @Override
        public void handle(DeleteRecordsRequest request, Callback<SensorConfigResponse> callback) {
            runTask(() -> {
                // An exception thrown by removeIds skips the success answer below; it is then left
                // to runTask and the callback handed to it.
                storage.removeIds(request.getIds());
                ConfigMap result = new ConfigMap();
                // The answer is a ConfigMap with the single key success set to true; it is never
                // false on this path.
                result.put("success", true);
                callback.onSuccess(new SensorConfigResponse(request, result));
            }, callback);
        }
    }
}
