/*
 * Common contract that lets a caller serialise a ConfigMap or ConfigList without knowing which it
 * holds.
 */
package config;

/**
 * A config container that writes itself as JSON text.
 */
public interface JsonValue {
    String toJsonString();
}
