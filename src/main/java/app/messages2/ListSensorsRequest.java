/*
 * A Command typed by SensorAddressSetResponse that declares no fields of its own.
 */
package app.messages2;

import app.message.Command;

import messages.SensorAddressSetResponse;

public class ListSensorsRequest extends Command<SensorAddressSetResponse> {
}
