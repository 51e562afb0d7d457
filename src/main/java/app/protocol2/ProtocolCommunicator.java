/*
 * Declares the connection, listener and frame-writing operations a communicator offers. connect
 * returns nothing, so HwLte1ProtocolCommunicator learns of success only through the
 * ConnectCallback given to setConnectionListener.
 */
package app.protocol2;

import app.messages.LoadingMessage;

import app.uart.callback.NamedDataCallback;

import app.uart.callback.ConnectCallback;

import app.callback2.Callback;

import events.Listener;

public interface ProtocolCommunicator {

  boolean disconnect();

  boolean isConnected();

  void addStatusListener(Listener<LoadingMessage> handler);

  void setConnectionListener(ConnectCallback connectCallback);

  void connect();

  void close();

  void addMessageListener(NamedDataCallback listener);

  void removeStatusListener(Listener<LoadingMessage> status);

  void writeFrame(byte[] frame, long timeout, Callback<Boolean> callback);
}
