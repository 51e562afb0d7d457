/*
 * Binds DeviceController's task hook to a bounded executor. The constructor hands every other
 * dependency to the superclass and wraps the executor in a TaskExecutor named DeviceController,
 * and each runTask call is forwarded to that wrapper together with its callback.
 */
package app.controller;

import app.callback2.Callback;
import app.config.ValueConfigs;
import app.device4.DeviceChannelFactory;
import app.devices.DeviceScanner;
import app.ui.DeviceController;
import app.ui.TaskExecutor;
import logging3.LoggerFactory;
import task.scheduler.BoundedExecutor;
import task.scheduler.Scheduler;

/**
 * DeviceController whose tasks run on the given executor.
 */
public class DeviceControllerImpl extends DeviceController {

    private final TaskExecutor executor;

    public DeviceControllerImpl(BoundedExecutor executor, Scheduler pollScheduler, ValueConfigs valueConfigs,
                                DeviceChannelFactory channelFactory, DeviceScanner scanner, boolean startScanOnInit,
                                Long initialDelay, LoggerFactory loggerFactory) {
        super(valueConfigs, channelFactory, scanner, pollScheduler, startScanOnInit, initialDelay, loggerFactory);
        this.executor = new TaskExecutor("DeviceController", executor, loggerFactory);
    }

    @Override
    protected void runTask(Runnable body, Callback callback) {
        // The callback goes along with the body, so TaskExecutor has the same callback the task
        // answers through.
        executor.execute(body, callback);
    }
}
