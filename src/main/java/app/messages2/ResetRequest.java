/*
 * A Command typed by SensorArrayResponse that declares no fields of its own.
 */
package app.messages2;

import app.message.Command;

import messages.SensorArrayResponse;

public class ResetRequest extends Command<SensorArrayResponse> {
}
