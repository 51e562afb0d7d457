/*
 * Binds MachUiController's task hook to a bounded executor. Every other constructor argument goes
 * unchanged to the superclass, the executor is wrapped in a TaskExecutor named UiController, and
 * runTask hands each body and its callback to that wrapper.
 */
package app.controller;

import java.util.List;

import app.api.ApiDispatcher;
import app.callback2.Callback;
import app.config.ReleaseChannel;
import app.ui.MachUiController;
import app.ui.MessageRouter;
import app.ui.TaskExecutor;
import logging3.LoggerFactory;
import task.scheduler.BoundedExecutor;

/**
 * MachUiController whose tasks run on the given executor.
 */
public class MachUiControllerImpl extends MachUiController {

    private final TaskExecutor executor;

    public MachUiControllerImpl(BoundedExecutor executor, MessageRouter router, List<ApiDispatcher> apiDispatchers,
                                String machId, String version, String osReleaseDate, ReleaseChannel releaseType,
                                LoggerFactory loggerFactory) {
        super(router, apiDispatchers, machId, version, osReleaseDate, releaseType, loggerFactory);
        // The name given here is the one the wrapper is created with, separate from the class
        // name.
        this.executor = new TaskExecutor("UiController", executor, loggerFactory);
    }

    @Override
    protected void runTask(Runnable body, Callback callback) {
        executor.execute(body, callback);
    }
}
