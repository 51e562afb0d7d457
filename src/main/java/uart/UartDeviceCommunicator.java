/*
 * Wraps a QueueCommunicator as a UartCommunicator, checking each request's component before
 * sending it. It also keeps a connect task running until the link reports that it is connected.
 * connect runs runConnect at once and then every five seconds. registerListener wraps the caller's
 * listener so that a connected event cancels that task before the event is passed on. Info frames
 * return the payload reply, control frames go through trySend, and command frames go through send.
 * The lock is static, so every instance synchronizes on the same object.
 */
package uart;

import codec.HexUtil;
import app.protocol.Request;
import app.uart.callback.ConnectCallback;
import logging3.Logger2;
import logging3.LoggerFactory;
import task.scheduler.Cancellable;
import task.scheduler.Scheduler;
import transport.UartCommunicator;
import communicator.QueueCommunicator;

public class UartDeviceCommunicator implements UartCommunicator
{
    private final Logger2 logger;
    private final QueueCommunicator uart;
    private final Scheduler scheduler;
    private Cancellable connectionTask;
    /**
     * Prevents connect from creating a second periodic task. It is cleared by a connected event,
     * by disconnect, and never by shutdown.
     */
    private boolean connectScheduled = false;

    private static final Object LOCK = new Object();
    private static final long PERIOD_MILLIS = 5000L;

    public UartDeviceCommunicator(QueueCommunicator uart, LoggerFactory loggerFactory)
    {
        this.uart = uart;
        // Each instance owns its own Scheduler, and shutdown cancels all of that scheduler's
        // tasks.
        this.scheduler = new Scheduler(loggerFactory);
        this.logger = loggerFactory.getLogger(UartDeviceCommunicator.class);
    }

    private Runnable createConnectRunnable()
    {
        final UartDeviceCommunicator comm = this;
        return new Runnable()
        {
            @Override
            public void run()
            {
                comm.runConnect();
            }
        };
    }

    /**
     * Runs every period until the connection callback cancels the task. The result of isActive is
     * not used.
     */
    private void runConnect()
    {
        logger.debug("Executing connect from UartDeviceCommunicator...");
        uart.isActive();
    }

    @Override
    public byte[] sendInfoFrame(Request msg)
    {
        Request.Component interfaceType = msg.getComponent();
        // Info frames accept eight component types. Any other type throws IllegalArgumentException
        // before anything reaches the queue.
        if (interfaceType != Request.Component.LIN
            && interfaceType != Request.Component.ACCELEROMETER
            && interfaceType != Request.Component.PRESSURE
            && interfaceType != Request.Component.ANALOG_INPUT
            && interfaceType != Request.Component.DIGITAL_OUTPUT
            && interfaceType != Request.Component.ONE_WIRE
            && interfaceType != Request.Component.SYSTEM
            && interfaceType != Request.Component.WBUS)
        {
            throw new IllegalArgumentException("Other interface types than LIN, ACCELEROMETER,"
                + "PRESSURE SENSOR, DIGITAL OUTPUTS, ANALOG INPUTS, ONE WIRE, WBUS and SYSTEM are not supported!");
        }
        byte[] result = uart.sendForPayload(msg);
        logger.debug("info frame response: {}", HexUtil.toHexString(result));
        return result;
    }

    @Override
    public boolean sendControlFrame(Request msg)
    {
        Request.Component interfaceType = msg.getComponent();
        // Control frames accept only LIN, DIGITAL_OUTPUT, SYSTEM and WBUS; the rejection happens
        // before trySend is called.
        if (interfaceType != Request.Component.LIN && interfaceType != Request.Component.DIGITAL_OUTPUT
            && interfaceType != Request.Component.SYSTEM && interfaceType != Request.Component.WBUS)
        {
            throw new IllegalArgumentException("Other interface types than LIN, DIGITAL OUTPUTS,"
                + " WBUS and SYSTEM are not supported!");
        }
        boolean success = uart.trySend(msg);
        logger.debug("control frame successfully sent: {}", success);
        return success;
    }

    @Override
    public boolean sendCommandFrame(Request msg)
    {
        final Request.Component componentType = msg.getComponent();
        // Accepts the same four components as sendControlFrame but sends through send instead of
        // trySend.
        if ((componentType != Request.Component.LIN) && (componentType != Request.Component.DIGITAL_OUTPUT)
            && (componentType != Request.Component.SYSTEM) && (componentType != Request.Component.WBUS))
        {
            throw new IllegalArgumentException("Other interface types than LIN, DIGITAL OUTPUTS, WBUS and SYSTEM are not supported!");
        }
        final boolean result = this.uart.send(msg);
        this.logger.debug("control frame successfully sent: {}", result);
        return result;
    }

    public void registerListener(final ConnectCallback listener)
    {
        ConnectCallback listener_ = new ConnectCallback()
        {
            @Override
            public void onConnectionChanged(boolean isConnected)
            {
                if (isConnected)
                {
                    // When UART is connected, just cancel #connectionTask so we don't call `connect` in loop.
                    synchronized (LOCK)
                    {
                        if (connectionTask != null)
                            connectionTask.cancel();
                        connectScheduled = false;
                    }
                }
                // Both states are forwarded. After a disconnect event no task is rescheduled, so a
                // new connect call is needed to retry.
                listener.onConnectionChanged(isConnected);
            }
        };
        uart.setHandler(listener_);
    }

    public boolean connect()
    {
        synchronized (LOCK)
        {
            if (connectScheduled)
            {
                logger.warn("Connection task is already scheduled. Returning from connect method.");
                // A repeated call reports success without scheduling a second task.
                return true;
            }
            logger.debug("Scheduling connection task for every 5 seconds.");
            // An initial delay of 0 makes the first attempt immediate. Later attempts follow every
            // PERIOD_MILLIS, which is five seconds.
            connectionTask = scheduler.scheduleAtFixedRate(createConnectRunnable(), 0L, PERIOD_MILLIS);
            connectScheduled = true;
            return true;
        }
    }

    public boolean disconnect()
    {
        synchronized (LOCK)
        {
            if (connectionTask != null)
                connectionTask.cancel();
            connectScheduled = false;
        }
        // The task is cancelled before the queue is reset, and the reset's result is returned.
        return uart.reset();
    }

    public boolean isConnected()
    {
        return uart.isReady();
    }

    public void reset()
    {
        // Closes the queue only and leaves any scheduled connect task running.
        uart.close();
    }

    public boolean shutdown()
    {
        // Closes the queue first, then cancels the connect task and every other scheduler task,
        // and finally returns the result of flush.
        reset();
        synchronized(LOCK)
        {
            if (connectionTask != null)
                connectionTask.cancel();
            scheduler.cancelAll();
        }
        return uart.flush();
    }
}
