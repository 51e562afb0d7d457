/*
 * Picks the Bluetooth communicator for Bluetooth connections and a no-op one otherwise, then
 * forwards every call to it. connect starts a repeating task that calls the delegate's connect.
 * The scheduled flag and task handle, both guarded by LOCK, make further connect calls return at
 * once until the task is cancelled by a true result through the wrapped connection listener, by
 * disconnect or by close. The listener must be set through setConnectionListener for a success to
 * stop the retries.
 */
package app.protocol2;

import app.ble.BasicBleCommunicator;

import app.device3.Transport;

import logging3.Logger2;

import logging3.LoggerFactory;

import task.scheduler.Cancellable;
import task.scheduler.Scheduler;

import app.uart.callback.ConnectCallback;
import app.uart.callback.NamedDataCallback;

import events.Listener;

import app.messages.LoadingMessage;

import app.callback2.Callback;

/**
 * Forwards to a ProtocolCommunicator and repeats connect attempts every 5 s until the connection
 * listener gets a successful result or disconnect stops them.
 */
public class HwLte1ProtocolCommunicator {

  private final ProtocolCommunicator delegate;

  private final Scheduler scheduler;

  private final Logger2 logger;

  /**
   * Static, so every instance shares one lock even though each has its own task and flag.
   */
  private static final Object LOCK = new Object();


  private Cancellable task;
  
  private boolean scheduled = false;

  public HwLte1ProtocolCommunicator(final BasicBleCommunicator bleProtocolCommunicator, final String deviceId, final byte[] phoneId,
                                    final Transport.ConnectionType connectionType, final LoggerFactory loggerFactory) {
    this.logger = loggerFactory.getLogger(HwLte1ProtocolCommunicator.class);
    this.scheduler = new Scheduler(loggerFactory);
    if (connectionType == Transport.ConnectionType.BLUETOOTH) {
      this.delegate = bleProtocolCommunicator;
    } else {
      logger.trace("HW-LTE1 doesn't support LTE connection protocol yet!");
      this.delegate = new NoOpProtocolCommunicator();
    }
  }

  /**
   * Only a true result cancels the retries; a false one leaves them running. The caller's callback
   * runs on every result, outside the lock.
   */
  private void notifyConnectResult(final ConnectCallback callback, final boolean result) {
    if (result) {
      synchronized (LOCK) {
        if(task != null) {
          task.cancel();
        }
        scheduled = false;
      }
    }

    callback.onConnectionChanged(result);
  }

  private void runConnectAttempt() {
    logger.debug("Executing connect from HwLte1ProtocolCommunicator...");
    delegate.connect();
  }

  public void setConnectionListener(final ConnectCallback callback) {
    final ConnectCallback connectCallback = (r) -> notifyConnectResult(callback, r);
    delegate.setConnectionListener(connectCallback);
  }

  public void addMessageListener(final NamedDataCallback callback) {
    delegate.addMessageListener(callback);
  }

  public void removeStatusListener(final Listener<LoadingMessage> status) {
    delegate.removeStatusListener(status);
  }

  public boolean connect() {
    synchronized (LOCK) {
      if(scheduled) {
        logger.errorArgs("Connection task is already scheduled. Returning from connect method.");
        // Reports true without scheduling again, so each instance runs at most one task at a time.
        return true;
      }
      logger.debug("Scheduling connection task for every 5 seconds.");
      // The Cancellable is kept so notifyConnectResult, disconnect and close can stop it.
      task = scheduler.schedule(() -> runConnectAttempt(), 0L, 5000L);
      scheduled = true;
    }
    return true;
  }

  public boolean disconnect(){
    synchronized (LOCK){
      if(task != null) {
        task.cancel();
      }
      scheduled = false;
    }
    // Retries are stopped before the delegate disconnects, so a later scheduled attempt cannot
    // reconnect it.
    return delegate.disconnect();
  }

  public boolean isConnected() {
    return delegate.isConnected();
  }

  public void close() {
    synchronized (LOCK) {
      if(task != null) {
        task.cancel();
      }
      scheduled = false;
    }
    delegate.close();
  }

  public void addStatusListener(final Listener<LoadingMessage> handler) {
    delegate.addStatusListener(handler);
  }

  public void writeFrame(final byte[] frame, final long timeout, final Callback<Boolean> callback) {
    delegate.writeFrame(frame, timeout, callback);
  }
}
