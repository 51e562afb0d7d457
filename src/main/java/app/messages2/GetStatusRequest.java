/*
 * A Command typed by SensorStatusResponse that declares no fields of its own.
 */
package app.messages2;

import app.message.Command;

import messages.SensorStatusResponse;

public class GetStatusRequest extends Command<SensorStatusResponse> {
}
