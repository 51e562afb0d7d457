/*
 * Empty Message implementation with no fields or methods; only its type sets it apart.
 */
package app.fridge.model;

import app.message.Message;

public class ConfigMarker implements Message {
}
