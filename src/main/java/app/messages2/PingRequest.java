/*
 * A Command typed by SensorNamesResponse that declares no fields of its own.
 */
package app.messages2;

import app.message.Command;

import messages.SensorNamesResponse;

public class PingRequest extends Command<SensorNamesResponse> {
}
