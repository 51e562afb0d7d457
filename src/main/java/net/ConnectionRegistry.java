/*
 * Declares opening a connection to a URI, listing known address strings, and closing a connection
 * by URI.
 */
package net;

import java.net.URI;
import java.util.Set;

import config.ConnectionOptions;

import connection.Connection;

/**
 * Registry of connections.
 */
public interface ConnectionRegistry {

    Connection connect(URI target, ConnectionOptions options, String path);

    Set<String> getAddresses();

    void disconnect(URI target);
}
