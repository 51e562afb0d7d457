/*
 * A Command typed by SensorLevelResponse that declares no fields of its own.
 */
package app.messages2;

import app.message.Command;

import messages.SensorLevelResponse;

public class StopRequest extends Command<SensorLevelResponse> {

}
