/*
 * Implements ProtocolCommunicator with no effect: disconnect reports success, isConnected reports
 * false, and every other method does nothing, so listeners are never called and a writeFrame
 * callback never completes. HwLte1ProtocolCommunicator uses it for non-Bluetooth connections.
 */
package app.protocol2;

import app.messages.LoadingMessage;

import app.uart.callback.NamedDataCallback;

import app.uart.callback.ConnectCallback;

import app.callback2.Callback;

import events.Listener;

public class NoOpProtocolCommunicator implements ProtocolCommunicator {
  @Override
  public boolean disconnect() {
    return true;
  }

  @Override
  public boolean isConnected() {
    return false;
  }

  @Override
  public void addStatusListener(Listener<LoadingMessage> handler) {

  }

  @Override
  public void setConnectionListener(ConnectCallback connectCallback) {

  }

  @Override
  public void connect() {

  }

  @Override
  public void close() {

  }

  @Override
  public void addMessageListener(NamedDataCallback listener) {

  }

  @Override
  public void removeStatusListener(Listener<LoadingMessage> status) {

  }

  @Override
  public void writeFrame(byte[] frame, long timeout, Callback<Boolean> callback) {

  }
}
