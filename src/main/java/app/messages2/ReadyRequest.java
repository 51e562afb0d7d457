/*
 * A Command typed by SensorAddressResponse that declares no fields of its own.
 */
package app.messages2;

import app.message.Command;

import messages.SensorAddressResponse;

public class ReadyRequest extends Command<SensorAddressResponse> {
}
