/*
 * A Command typed by SensorValueResponse that declares no fields of its own.
 */
package app.messages2;

import app.message.Command;

import messages.SensorValueResponse;

public class SyncRequest extends Command<SensorValueResponse> {
}
